/*
 * Plays frame-based animations whose parts are drawn from per-part images. Positions come from a
 * shared byte stream, animData, and a table of (start offset, frame count) pairs. startAnimation
 * picks an animation and calls selectRow, which fixes frameBase; advanceFrame, called once per
 * tick, then moves frameOffset through the frames of that row. Each frame holds partCount entries
 * of 4 bytes: a 3-bit transform with a 13-bit record number, then signed x and y offsets. The
 * record number points at 4 bytes (source x, source y, width, height) in that part's frameData
 * array, which the size, offset and draw methods read.
 */
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    public byte[][] frameData;
    int partCount;
    public int frameOffset;
    int animIndex;
    int currentFrame;
    int totalTicks;
    private int tickCounter;
    int frameDuration;
    private short[] animTable;
    private byte[] animData;
    private int playMode;
    Image[] frameImages;
    int frameBase;
    public int flipMode;
    int drawAnchor;

    /**
     * frameBase starts at -1, which no real base can equal, so the first selectRow always sets
     * frameOffset; drawAnchor 20 is Graphics.TOP | LEFT.
     */
    AnimatedSprite(int count, byte[] data, short[] table) {
        this.frameBase = -1;
        this.drawAnchor = 20;
        this.partCount = count;
        this.frameImages = new Image[this.partCount];
        this.frameData = new byte[this.partCount][];
        this.animData = data;
        this.animTable = table;
    }

    /**
     * A zero frame count returns false and leaves the running animation untouched. animTable holds
     * two shorts per animation, so animation 3 reads entries 6 and 7.
     */
    public final boolean startAnimation(int animation, int mode) {
        if ((this.animTable[(animation << 1) + 1] & '\uffff') == 0) {
            return false;
        } else {
            this.animIndex = animation << 1;
            this.playMode = mode;
            this.currentFrame = this.totalTicks = 0;
            // Makes selectRow recompute frameOffset, also when the running animation restarts.
            this.frameBase = -1;
            this.selectRow(0);
            return true;
        }
    }

    /**
     * A counter already past the new duration is reset so the next frame change waits a full new
     * period; reset forces the same.
     */
    public final void setFrameDuration(int duration, boolean reset) {
        this.frameDuration = duration;
        if (this.tickCounter > this.frameDuration || reset) {
            this.tickCounter = 0;
        }

    }

    public final boolean hasAnimation(int animation) {
        return (this.animTable[(animation << 1) + 1] & '\uffff') != 0;
    }

    /**
     * True once a play-once animation has shown its last frame for frameDuration further ticks,
     * which advanceFrame counts while in mode 2.
     */
    public final boolean isFinished() {
        return this.playMode == 2 && this.tickCounter >= this.frameDuration;
    }

    /**
     * Changing row keeps currentFrame, so a switch of row mid-animation continues at the same
     * frame. Without animTable the base is 0.
     */
    public final void selectRow(int row) {
        int base = 0;
        if (this.animTable != null) {
            // Rows of an animation follow each other, each frame count * partCount * 4 bytes
            // long.
            base = (this.animTable[this.animIndex] & '\uffff')
                    + row * ((this.animTable[this.animIndex + 1] & '\uffff') * (this.partCount << 2));
        }

        if (this.frameBase != base) {
            this.frameBase = base;
            this.frameOffset = this.frameBase + this.currentFrame * (4 * this.partCount);
        }

    }

    /**
     * A frame lasts frameDuration + 1 calls: the counter climbs from 0 to frameDuration, then the
     * next call advances. Mode 1 wraps to frame 0; other modes stop at the last frame and switch
     * to mode 2. Example with 4 frames played once: reaching frame 3 sets mode 2 at once, and
     * later calls only count ticks.
     */
    public final void advanceFrame() {
        if (this.animData != null && this.tickCounter >= this.frameDuration && this.playMode != 2) {
            this.tickCounter = 0;
            ++this.currentFrame;
            int lastFrame = (this.animTable[this.animIndex + 1] & '\uffff') - 1;
            if (this.playMode == 1) {
                if (this.currentFrame > lastFrame) {
                    this.currentFrame = 0;
                }
            } else if (this.currentFrame >= lastFrame) {
                this.currentFrame = lastFrame;
                this.playMode = 2;
            }

            this.frameOffset = this.frameBase + this.currentFrame * (4 * this.partCount);
        } else {
            ++this.tickCounter;
        }

        ++this.totalTicks;
    }

    /**
     * A negative frameOffset falls back to reading part entries from the start of animData.
     */
    private int partOffset(int index) {
        return this.frameOffset < 0 ? index << 2 : this.frameOffset + (index << 2);
    }

    /**
     * Clamps to 0 so a frameBase still at -1 reads the first frame in animData.
     */
    private int frameOffsetFor(int frame) {
        int offset;
        return (offset = this.frameBase + frame * (4 * this.partCount)) < 0 ? 0 : offset;
    }

    /**
     * Bytes 0x21, 0x05 give record (1 << 8 | 5) = 261, found at byte 1044 of the part's frameData.
     */
    private int frameRecordOffset(int offset) {
        return ((this.animData[offset] & 31) << 8 | this.animData[offset + 1] & 255) << 2;
    }

    /**
     * With flipMode & 2 the part is mirrored about x = 0: on-screen width 10 and dx 2 covered
     * 2..11 and now cover -11..-2, as 1 - 10 - 2 = -11. Width and height swap when the effective
     * transform rotates.
     */
    public final int getOffsetX(int index) {
        int offset = this.partOffset(index);
        byte dx = this.animData[offset + 2];
        if ((this.flipMode & 2) == 0) {
            return dx;
        } else {
            int record = this.frameRecordOffset(offset);
            int width;
            if ((this.effectiveTransform(offset, true) & 4) != 0) {
                width = this.frameData[index][record + 3] & 255;
            } else {
                width = this.frameData[index][record + 2] & 255;
            }

            return 1 - width - dx;
        }
    }

    public final int getOffsetY(int index) {
        int offset = this.partOffset(index);
        byte dy = this.animData[offset + 3];
        if ((this.flipMode & 1) == 0) {
            return dy;
        } else {
            int record = this.frameRecordOffset(offset);
            int height;
            if ((this.effectiveTransform(offset, true) & 4) != 0) {
                height = this.frameData[index][record + 2] & 255;
            } else {
                height = this.frameData[index][record + 3] & 255;
            }

            return 1 - height - dy;
        }
    }

    /**
     * Transforms 4 to 7 of the Sprite transform set turn the region by 90 or 270 degrees, so the
     * on-screen width is the stored height.
     */
    public final short frameWidthAt(int index) {
        int offset = this.partOffset(index);
        int record = this.frameRecordOffset(offset);
        return (this.effectiveTransform(offset, true) & 4) != 0
                ? (short) (this.frameData[index][record + 3] & 255)
                : (short) (this.frameData[index][record + 2] & 255);
    }

    /**
     * Measures part 0 of the given frame in the current row, from frameData[0].
     */
    public final short frameWidthAtBase(int index, int frame) {
        int offset = this.frameOffsetFor(frame);
        int record = this.frameRecordOffset(offset);
        return (this.effectiveTransform(offset, true) & 4) != 0
                ? (short) (this.frameData[0][record + 3] & 255)
                : (short) (this.frameData[0][record + 2] & 255);
    }

    public final short frameHeightAt(int index) {
        int offset = this.partOffset(index);
        int record = this.frameRecordOffset(offset);
        return (this.effectiveTransform(offset, true) & 4) != 0
                ? (short) (this.frameData[index][record + 2] & 255)
                : (short) (this.frameData[index][record + 3] & 255);
    }

    public final short frameHeightAtBase(int index, int frame) {
        // Reads part 0 of the given frame, as frameWidthAtBase does.
        int offset = this.frameOffsetFor(frame);
        int record = this.frameRecordOffset(offset);
        return (this.effectiveTransform(offset, true) & 4) != 0
                ? (short) (this.frameData[0][record + 2] & 255)
                : (short) (this.frameData[0][record + 3] & 255);
    }

    /**
     * Bits 5 to 7 of the entry's first byte hold the stored transform. Only flipMode exactly 2
     * changes it: rotated transforms (4 to 7) are XORed with 1, the others with 2, so an unrotated
     * part gains TRANS_MIRROR.
     */
    private int effectiveTransform(int offset, boolean applyFlip) {
        int flip;
        if (!applyFlip) {
            flip = 0;
        } else {
            flip = this.flipMode;
        }

        int flags = (this.animData[offset] & 224) >> 5;
        if (flip != 2) {
            return flags;
        } else {
            return (flags & 4) != 0 ? flags ^ 1 : flags ^ 2;
        }
    }

    /**
     * The source size is taken unswapped from the record because drawRegion applies the transform
     * itself; width 0 marks an empty part. Offsets always include flipMode, while applyFlip only
     * decides whether the image itself is mirrored.
     */
    public final void draw(int x, int y, int index, boolean applyFlip) {
        int offset = this.partOffset(index);
        int record = this.frameRecordOffset(offset);
        int width;
        if ((width = this.frameData[index][record + 2] & 255) == 0) {
            return;
        }

        int srcX = this.frameData[index][record] & 255;
        int srcY = this.frameData[index][record + 1] & 255;
        int height = this.frameData[index][record + 3] & 255;
        x += this.getOffsetX(index);
        y += this.getOffsetY(index);
        int transform = this.effectiveTransform(offset, applyFlip);
        GameCanvas.graphics.drawRegion(this.frameImages[index], srcX, srcY, width, height, transform, x, y, 20);
    }
}
