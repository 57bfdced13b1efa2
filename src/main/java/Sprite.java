import javax.microedition.lcdui.Graphics;

/**
 * A loaded sprite: one Animation (sprites[id].animation, set by createSprite) plus drawing
 * shortcuts. Frame sets from pack "/7" (setFrames) extend the animation with more frames and
 * animations.
 */
public class Sprite {

    /** The sprite's frames and animations. */
    Animation animation;

    /**
     * Cached images of the animation, dropped with mask when a scrolling level restarts; the
     * Animation draws without them, so nothing is kept in it here.
     */
    Object cache;

    /** Mask data released together with the animation's caches; nothing is kept in it here. */
    Object mask;

    /** Animation started by drawAt, -1 = none yet. */
    private int drawAtAnim = -1;

    /** Graphics anchor for whole frames; -1 = use each frame's own offsets. */
    private int anchor = -1;

    public Sprite() {
    }

    /** Draws entry frameInAnim of animation anim at (x + dx, y + dy). */
    public void draw(Graphics g, int anim, int frameInAnim, int x, int y, int flags, int dx, int dy) {
        if (animation == null) {
            return;
        }
        drawFrame(g, animation.getFrame(anim, frameInAnim), x, y, flags, dx, dy);
    }

    /** Draws frame `frame` at (x + dx, y + dy); flags: 1 mirror, 2 flip, 4 rotate 90. */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        if (animation == null) {
            return;
        }
        if (anchor == -1) {
            animation.drawFrame(g, frame, x, y, flags, dx, dy);
            return;
        }
        int w = animation.getFrameWidth(frame);
        int h = animation.getFrameHeight(frame);
        if ((flags & 4) != 0) {
            int t = w;
            w = h;
            h = t;
        }
        x += dx;
        y += dy;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        animation.drawCell(g, frame, x, y, flags);
    }

    /**
     * Plays animation anim (when animate is set the playback advances one tick per call) and
     * draws its current entry at (x, y).
     */
    public void drawAt(Graphics g, int anim, boolean animate, int x, int y, int flags) {
        if (animation == null) {
            return;
        }
        if (drawAtAnim != anim) {
            drawAtAnim = anim;
            animation.setLoop(true);
            animation.setState(anim);
            animation.reset();
        }
        if (animate) {
            animation.update();
        }
        drawFrame(g, animation.getFrame(anim, animation.getFrame()), x, y, flags, 0, 0);
    }

    /** Advances the animation by one tick. */
    public void advance() {
        if (animation != null) {
            animation.update();
        }
    }

    /** Frame index of entry i of animation anim, or -1. */
    public int findFrame(int anim, int i) {
        return animation == null ? -1 : animation.getFrame(anim, i);
    }

    /** Number of entries of animation anim. */
    public int getFrameCount(int anim) {
        return animation == null ? 0 : animation.getFrameCount(anim);
    }

    public int getFrameHeight(int frame) {
        return animation == null ? 0 : animation.getFrameHeight(frame);
    }

    /**
     * Adds frame set `set` (0, 1, 2 ... in this order) from a pack entry in the Animation format
     * (see Animation.java): its frames and animations are appended after this sprite's own, so
     * its animation a becomes animation (old animation count + a) and its frame f becomes frame
     * (old frame count + f). Null or empty data adds nothing.
     */
    public void setFrames(int set, byte[] data) {
        if (animation == null || set < 0 || data == null || data.length == 0) {
            return;
        }
        Animation extra = new Animation();
        extra.load(data, 0);
        animation.append(extra);
    }

    /** Graphics anchor used to place whole frames; -1 = the frames' own offsets. */
    public void setAnchor(int a) {
        anchor = a;
    }
}
