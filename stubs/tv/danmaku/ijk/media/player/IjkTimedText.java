package tv.danmaku.ijk.media.player;

// Stand-in for ijkplayer's IjkTimedText: a subtitle text (the stand-in player decodes none, so sends none).
public final class IjkTimedText {
    private final String text;

    public IjkTimedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
