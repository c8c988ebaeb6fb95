package android.app.wallpaper

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its methods, so on SDK 35,
 * where it is missing, WallpaperManager cannot load. The host needs only the name.
 */
class WallpaperDescription
