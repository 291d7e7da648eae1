/*
 * Lets the user comment on a picked image and returns both to the caller. During onCreate the
 * incoming reference is resolved to a file path, decoded with subsampling, and scaled to fit 612
 * by 816. It is then turned upright from its EXIF orientation and saved as a new JPEG under
 * Pictures/GrowFit, and the preview shows that copy. Send returns the launching intent with the
 * comment, the new path and the file name under RESULT_OK, while cancel returns RESULT_CANCELED.
 */
package com.valdato.grow.self.Activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valdato.grow.self.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageCommentActivity extends Activity {
    private ImageView imageView;
    private Button sendButton,cancelButton;
    EditText commentInput;
    Intent intent;
    /**
     * Only imageName gets the empty-string initializer; imagePath stays null until onCreate, and
     * both are filled by the saveResizedImage call there.
     */
    String imagePath,imageName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_comment);
        imageView = (ImageView) findViewById(R.id.img);
        commentInput = (EditText) findViewById(R.id.comment);
        sendButton = (Button) findViewById(R.id.send);
        cancelButton = (Button) findViewById(R.id.cancel);
        intent = getIntent();
        imagePath = saveResizedImage(intent.getStringExtra("image_name"));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the launch intent, so the caller's own extras come back too, with
                // image_name overwritten by the saved file's name.
                intent.putExtra("comment",commentInput.getText().toString());
                intent.putExtra("image",imagePath);
                intent.putExtra("image_name",imageName);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Uri imageUri = Uri.fromFile(new File(imagePath));
        imageView.setImageURI(imageUri);
    }

    /**
     * When the resolver returns a cursor, the first row's DATA column gives the path; when it
     * returns null, the path part of the parsed URI is used instead.
     */
    private String getPathFromUri(String path) {
        Uri uri = Uri.parse(path);
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null)
            path = uri.getPath();
        else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(ImageColumns.DATA);
            path = cursor.getString(idx);
            cursor.close();
        }
        return path;
    }

    public String saveResizedImage(String path){
        String filterPath = getPathFromUri(path);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: source is null here and only outWidth and outHeight are filled in, for
        // the sizing below.
        options.inJustDecodeBounds = true;
        Bitmap source = BitmapFactory.decodeFile(filterPath, options);
        float destHeight, destWidth, sourceHeight = options.outHeight, sourceWidth = options.outWidth;
        if (sourceHeight > 816 || sourceWidth > 612) {
            float awidth = sourceWidth / sourceHeight,bwidth = (float) 612 / (float) 816;
            // Compares width-to-height ratios with 0.75: a narrower image is limited by height, a
            // wider one by width. So 1000x2000 becomes 408x816 (1000*816/2000), and 4000x3000
            // becomes 612x459 (612/4000*3000). Images already within the box keep their size.
            if (awidth < bwidth) {
                destHeight = 816;
                destWidth = sourceWidth * (destHeight / sourceHeight);
            } else if (awidth > bwidth) {
                destWidth = 612;
                destHeight = destWidth / sourceWidth * sourceHeight;
            } else {
                destHeight = 816;
                destWidth = 612;
            }
        } else {
            destWidth = sourceWidth;
            destHeight = sourceHeight;
        }
        int reqWidth = (int) destWidth, reqHeight = (int) destHeight;
        options.inSampleSize = calculateSampleSize(options,reqWidth,reqHeight);
        // Real decode at the chosen sample size; afterwards outWidth and outHeight hold the
        // sampled bitmap's size, which the ratios below rely on.
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];
        try {
            source = BitmapFactory.decodeFile(filterPath, options);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        Bitmap dest = null;
        try {
            dest = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        // These factors stretch the sampled bitmap to exactly reqWidth by reqHeight; scaling about
        // the centre while drawing the bitmap centred on that same point makes it fill dest edge
        // to edge.
        float ratioX = reqWidth / (float) options.outWidth;
        float ratioY = reqHeight / (float) options.outHeight;
        float middleX = reqWidth / 2.0f;
        float middleY = reqHeight / 2.0f;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
        Canvas canvas = new Canvas(dest);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(source, middleX - source.getWidth() / 2, middleY - source.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        // calculating orientation of an image to render non-rotated bitmap
        try {
            // Orientation is read from the original file because the drawn copy has no EXIF data;
            // any value other than the three rotations leaves the matrix as identity, so mirrored
            // orientations stay as they are.
            ExifInterface exif = new ExifInterface(filterPath);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Log.d("EXIF", "Exif: " + exifOrientation);
            Matrix matrix = new Matrix();
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + exifOrientation);
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + exifOrientation);
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + exifOrientation);
            }
            // A 90 or 270 rotation swaps the output size, so 612x459 becomes 459x612.
            dest = Bitmap.createBitmap(dest, 0, 0, dest.getWidth(), dest.getHeight(), matrix, true);
        } catch(IOException e) {
            e.printStackTrace();
        }

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GrowFit");
        mediaStorageDir.mkdirs();
        // The name has one-second resolution: two saves in the same second get the same path, and
        // the later file replaces the earlier one.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String filePath = mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg";
        imageName = "IMG_" + timeStamp + ".jpg";
        try {
            FileOutputStream fout = new FileOutputStream(filePath);
            // Written at JPEG quality 80; the path is returned even if writing failed and only a
            // stack trace was printed.
            dest.compress(Bitmap.CompressFormat.JPEG, 80, fout);
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * Starts from the smaller of the rounded size ratios, or 1 when the image fits, then raises it
     * until the sampled pixel count is at most twice the requested count. For 4000x3000 into
     * 612x459 both ratios round to 7, and 12,000,000/49 is about 244,900, under the cap of
     * 561,816, so 7 is returned.
     */
    public int calculateSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float)height / (float)reqHeight);
            final int halfWidth = Math.round((float)width / (float)reqWidth);
            inSampleSize = (halfHeight < halfWidth) ? halfHeight : halfWidth;
        }
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }
}
