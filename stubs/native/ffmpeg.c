/*
 * Stand-in for the FFmpeg shared library that Zoneplayer loads before its own native library
 * (NativeTester.loadFFmpegLibrary). The real library cannot be had here; the player stand-in in
 * zoneplayer.c decodes nothing, so this library only has to exist and load.
 */
const char *ffmpeg_stand_in_version(void)
{
    return "stand-in";
}
