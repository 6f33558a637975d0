/*
 * Plays a sprite animation from GameData.frames, where each sequence is a flat array of (frame,
 * duration) pairs, so frame i's tick count sits at index 2i+1. init or setAnimation loads a
 * sequence and its summed duration, advance is called once per tick to step through frames, and
 * hasElapsed compares the remaining total with a threshold.
 */
package unnamed;

// 动画播放器
//
// 驱动一个精灵动画实例，totalTicks 记录当前序列剩余的 tick 数。
//
// 字段：
//   frameIndex / frameTicks  ← 当前帧序号与当前帧剩余 tick 数
//   sheetId + animId         ← 定位：GameData.frames[sheetId][animId]，按 (帧, 时长) 成对存放
//   offsetX / offsetY        ← 坐标
//   layer                    ← 渲染层
//   totalTicks               ← setAnimation() 遍历所有帧累加，倒计时
//

public class Animation {
    public byte playCount = -1;
    public short animId = 0;
    public short frameIndex = -1;
    public short sheetId = 0;
    public short offsetX = 0;
    public short offsetY = 0;
    public byte layer = 0;
    public short frameTicks = -1;
    public short totalTicks = 0;

    // 剩余总 tick 数不超过给定值时返回 true
    public final boolean hasElapsed(int ticks) {
        // rewind sets totalTicks to 0, so after the first wrap hasElapsed(0) stays true.
        return this.totalTicks <= ticks;
    }

    // 推进一个 tick：当前帧耗尽时切到下一帧，序列播完时回到第一帧
    public final void advance() {
        // A frame is left only once its counter is 0. With durations {2,3}, frame 0 lasts three
        // calls: 2→1, then 1→0, then the switch. The switch call already counts one tick of frame
        // 1, leaving frameTicks at 2.
        if (this.frameTicks <= 0) {
            ++this.frameIndex;
            // length / 2 is the frame count. Past the last frame the sequence restarts at frame 0,
            // and the fresh frameTicks is decremented to count this tick.
            if (this.frameIndex >= GameData.frames[this.sheetId][this.animId].length / 2) {
                this.rewind(this.animId);
                --this.frameTicks;
                return;
            }

            this.frameTicks = GameData.frames[this.sheetId][this.animId][(this.frameIndex << 1) + 1];
        }

        --this.frameTicks;
        --this.totalTicks;
    }

    // 初始化：设定定位参数（sheetId/animId/layer/offsetX/offsetY），再调 setAnimation 开始播放
    public void init(int sheet, int anim, int layerId, int x, int y) {
        this.offsetX = (short)x;
        this.offsetY = (short)y;
        this.animId = (short)anim;
        this.sheetId = (short)sheet;
        this.layer = (byte)layerId;
        this.setAnimation(anim);
    }

    // 切换到指定动画序列：重置 frameIndex/totalTicks 并累加所有帧的 tick 数
    public void setAnimation(int anim) {
        this.animId = (short)anim;
        this.frameIndex = 0;
        this.playCount = 0;
        this.totalTicks = 0;

        int i;
        // Sums every odd index, e.g. pairs {a,2, b,3, c,4} give totalTicks 9.
        for(i = GameData.frames[this.sheetId][this.animId].length / 2 - 1; i >= 0; --i) {
           this.totalTicks += GameData.frames[this.sheetId][this.animId][(i << 1) + 1];
        }

        this.frameTicks = GameData.frames[this.sheetId][this.animId][(this.frameIndex << 1) + 1];
    }

    // 动画循环归零：仅重置 frameIndex=0 / totalTicks=0 / frameTicks（重新播放同一序列）
    public void rewind(int anim) {
        this.animId = (short)anim;
        this.totalTicks = 0;
        this.frameIndex = 0;
        this.frameTicks = GameData.frames[this.sheetId][this.animId][(this.frameIndex << 1) + 1];
    }
}
