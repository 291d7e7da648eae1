// Stand-ins for the app's two servers, which can't be had here, in one process:
// - the realtime database: the firebase-server package, with an auth secret, so that it accepts
//   only tokens that the backend below signed;
// - the backend API that Model.Url names (register, login, OTP, profile, chat request, active
//   room, escalation, photo upload), keeping its users in memory, and an SMS stand-in that prints
//   each text it sends and keeps it per number (GET /sms/<number>).
// Settings: GROW_DB_PORT (5000), GROW_API_PORT (5001), GROW_DB_SECRET, GROW_UPLOAD_DIR.
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const os = require('os');
const path = require('path');
const querystring = require('querystring');
const Busboy = require('busboy');
const jwt = require('jwt-simple');
const FirebaseServer = require('firebase-server');

const HOST = '127.0.0.1';
const DB_PORT = Number(process.env.GROW_DB_PORT || 5000);
const API_PORT = Number(process.env.GROW_API_PORT || 5001);
const SECRET = process.env.GROW_DB_SECRET || crypto.randomBytes(16).toString('hex');
const UPLOAD_DIR = process.env.GROW_UPLOAD_DIR || path.join(os.tmpdir(), 'grow-uploads');

const db = new FirebaseServer({ port: DB_PORT, address: HOST }, `localhost:${DB_PORT}`);
db.setAuthSecret(SECRET);

const users = {};  // by mobile number
const outbox = {}; // texts the SMS stand-in sent, by mobile number
let nextUserId = 1;

const newId = () => crypto.randomBytes(8).toString('hex');

function sendSms(number, text) {
  console.log(`SMS to ${number}: ${text}`);
  (outbox[number] = outbox[number] || []).push(text);
}

function reply(res, status, body, headers) {
  res.writeHead(status, Object.assign({ 'Content-Type': 'application/json' }, headers));
  res.end(JSON.stringify(body));
}

function readForm(req) {
  return new Promise((resolve, reject) => {
    let data = '';
    req.on('data', (chunk) => { data += chunk; });
    req.on('end', () => resolve(querystring.parse(data)));
    req.on('error', reject);
  });
}

function readUpload(req) {
  return new Promise((resolve, reject) => {
    const fields = {};
    let file = null;
    const busboy = Busboy({ headers: req.headers });
    busboy.on('field', (name, value) => { fields[name] = value; });
    busboy.on('file', (name, stream, info) => {
      const chunks = [];
      stream.on('data', (chunk) => chunks.push(chunk));
      stream.on('end', () => { file = { name: info.filename, data: Buffer.concat(chunks) }; });
    });
    busboy.on('close', () => resolve({ fields, file }));
    busboy.on('error', reject);
    req.pipe(busboy);
  });
}

// The user whose Uid, Access-Token and Client headers match a login, or null.
function signedIn(req) {
  const user = users[req.headers.uid];
  if (!user || !user.accessToken) return null;
  return user.accessToken === req.headers['access-token'] && user.client === req.headers.client ? user : null;
}

const blank = (value) => !value || !String(value).trim();

async function register(req, res) {
  const form = await readForm(req);
  const errors = [];
  if (blank(form.name)) errors.push("Name can't be blank");
  if (blank(form.mobile_number)) errors.push("Mobile number can't be blank");
  if (blank(form.device_id)) errors.push("Device can't be blank");
  if (!errors.length && users[form.mobile_number]) errors.push('Mobile number has already been taken');
  if (errors.length) return reply(res, 422, { status: 'error', errors });
  users[form.mobile_number] = { id: nextUserId++, name: form.name.trim(), mobile: form.mobile_number, deviceId: form.device_id };
  reply(res, 200, { status: 'success' });
}

async function login(req, res) {
  const form = await readForm(req);
  const user = users[form.mobile_number];
  if (!user) return reply(res, 401, { errors: ['Invalid login credentials'] });
  const now = Math.floor(Date.now() / 1000);
  user.deviceId = form.device_id;
  user.accessToken = newId();
  user.client = newId();
  const expiry = now + 14 * 24 * 3600;
  const token = jwt.encode({ v: 0, iat: now, exp: expiry, d: { uid: user.mobile } }, SECRET);
  reply(res, 200, { data: { name: user.name, mobile_number: user.mobile, id: user.id } }, {
    'Jwt-Token': token, 'Access-Token': user.accessToken, Client: user.client, Expiry: String(expiry),
  });
}

function otpInitiate(req, res, user) {
  user.otp = String(crypto.randomInt(1000, 10000));
  sendSms(user.mobile, `Your Grow Self code is ${user.otp}`);
  reply(res, 200, { code: '1000', messages: 'OTP sent' });
}

async function otpVerify(req, res, user) {
  const form = await readForm(req);
  if (user.otp && form.otp === user.otp && String(form.client_id) === String(user.id)) {
    user.otp = null;
    user.verified = true;
    return reply(res, 200, { code: '1000', messages: 'Phone verified' });
  }
  reply(res, 200, { code: '1001', messages: 'Invalid OTP' });
}

async function profile(req, res, user) {
  const form = await readForm(req);
  user.profile = {};
  for (const key of ['weight', 'diet_prefer', 'height', 'gender', 'age', 'exercise_level']) user.profile[key] = form[key];
  reply(res, 200, { code: '1000', messages: 'Profile updated' });
}

async function chatRequest(req, res, user) {
  const form = await readForm(req);
  user.roomId = newId();
  user.chatRequestId = newId();
  db.baseRef.child(`chat/chat-requests/${user.chatRequestId}`).set({
    roomId: user.roomId, name: user.name, uid: user.mobile, goalId: form.goal_id || '', status: 'active',
  });
  reply(res, 200, { code: '1000', body: { room_id: user.roomId, chat_request_id: user.chatRequestId } });
}

function activeRoom(req, res, user) {
  reply(res, 200, { code: '1000', body: { room_id: user.roomId || '', chat_request_id: user.chatRequestId || '' } });
}

async function escalate(req, res, user) {
  if (!user.chatRequestId) return reply(res, 200, { code: '1001', messages: 'No chat request to escalate' });
  const status = await db.getValue(db.baseRef.child(`chat/chat-requests/${user.chatRequestId}/status`));
  reply(res, 200, { code: '1000', body: { room_id: user.roomId, chat_request_id: user.chatRequestId, chat_request_status: status || '' } });
}

async function upload(req, res, user) {
  const { fields, file } = await readUpload(req);
  if (!file || !file.data.length) return reply(res, 422, { code: '1001', messages: 'No file' });
  const dir = path.join(UPLOAD_DIR, user.mobile);
  fs.mkdirSync(dir, { recursive: true });
  const name = path.basename(file.name || 'upload.jpg');
  fs.writeFileSync(path.join(dir, name), file.data);
  fs.writeFileSync(path.join(dir, `${name}.txt`), fields['uploaded_resource[comment]'] || '');
  reply(res, 200, { code: '1000', messages: 'Uploaded' });
}

const routes = {
  'POST /api/v1/users/register': register,
  'POST /api/v1/users/login': login,
  'GET /api/v1/otp/initiate': otpInitiate,
  'POST /api/v1/otp/verify': otpVerify,
  'PUT /api/v1/users/profile': profile,
  'POST /api/v1/chat_requests': chatRequest,
  'GET /api/v1/chat_requests/active_room': activeRoom,
  'GET /api/v1/chat_requests/escalate': escalate,
  'POST /api/v1/uploaded_resources': upload,
};
const open = new Set([register, login]);

http.createServer(async (req, res) => {
  try {
    const url = new URL(req.url, 'http://localhost');
    if (req.method === 'GET' && url.pathname.startsWith('/sms/')) {
      return reply(res, 200, outbox[decodeURIComponent(url.pathname.slice(5))] || []);
    }
    const handler = routes[`${req.method} ${url.pathname}`];
    if (!handler) return reply(res, 404, { errors: ['Not found'] });
    if (open.has(handler)) return await handler(req, res);
    const user = signedIn(req);
    if (!user) return reply(res, 401, { errors: ['You need to sign in'] });
    await handler(req, res, user);
  } catch (e) {
    console.error(e);
    reply(res, 500, { errors: [String(e.message)] });
  }
}).listen(API_PORT, HOST, () => console.log(`backend on http://${HOST}:${API_PORT}, database on ws://${HOST}:${DB_PORT}`));
