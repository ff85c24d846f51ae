package app.player

/** How the YouTube screen's player saves a frame: the JPEG quality (0-100) of a screenshot. */
class PlayerConfig(val jpegQuality: Int = 90)
