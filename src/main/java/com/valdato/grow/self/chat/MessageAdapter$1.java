/*
 * An empty package-private class that declares no members.
 */
package com.valdato.grow.self.chat;

 class MessageAdapter$1 {
}
