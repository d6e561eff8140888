/* Stand-in for the photo-filter library's native part (libNativeImageProcessor.so), which no
 * registry serves. MainActivity only loads the library; nothing in the build calls into it. */
