package expo.modules.skyhawkexpoglvideoencoder

/**
 * Every rejection from this module uses this error code.
 */
const val E_CODE = "E_ZENLADOR_EXPO_GL_VIDEO_ENCODER"
