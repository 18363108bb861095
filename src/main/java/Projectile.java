/*
 * Runs up to three flying icons from one static pool, each moving between two screen points along
 * a straight line with a parabolic bounce and then playing a short exit. create claims the next
 * slot and derives the frame range and flight time, and launch (then optionally setBounce) sets
 * the screen path. updateAll advances every active entry each tick: on arrival it releases the
 * label, reports the hit through the shared static game and starts the exit, and when the exit
 * countdown ends it swaps the entry out of the active region. drawAll renders active entries with
 * their labels; init and loadImages must run before create and drawAll, and game must be set
 * before any update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 漂浮图标精灵. 控制飞行动画和退场动画, 使用固定大小的对象池.
 */
public final class Projectile {

    /** 标签相对精灵图像左上角的X偏移, 按动画帧索引 */
    private static final int[] iconOffsetX = {22, 25, 28, 33, 36};
    /** 标签相对精灵图像左上角的Y偏移, 按动画帧索引 */
    private static final int[] iconOffsetY = {3, 4, 4, 5,  6};

    /** 关卡画面 */
    public static Game game;
    /** 正在执行的动画数 */
    public static int count;
    /**
     * Active entries are pool[0..count-1]; retired ones stay past count for reuse, so nothing is
     * allocated after init.
     */
    private static Projectile[] pool = new Projectile[3]; // 最大容量
    private static Image[] normalImages = new Image[5]; // 飞行动画帧
    private static Image[] highlightImages = new Image[4]; // 退场动画帧
    /** 飞行起点 */
    private int startX;
    /** 飞行终点 */
    public int endPos;
    /**
     * Number of animation frames between startX and endPos, set positive by create.
     */
    private int distance;
    /** 飞行动画时间. 单位:帧 */
    private int duration;
    /**
     * Half the flight time and its square, used by the bounce curve; a duration of 25 gives 12 and
     * 144.
     */
    private int halfDuration;
    private int halfDurationSquared;
    /** 飞行起点X坐标 */
    private int startPosX;
    /** 飞行起点Y坐标 */
    private int startPosY;
    /** 飞行终点X坐标 */
    private int endPosX;
    /** 飞行终点Y坐标 */
    private int endPosY;
    /** 弹跳振幅X. */
    private int bounceX;
    /** 弹跳振幅Y. */
    private int bounceY;
    /** 已到达终点标志 */
    private boolean arrived = true;
    /** 当前显示的动画帧 */
    private int frame;
    /** 退场中标志 */
    private boolean exiting;
    /** 退场计时, 单位:帧 */
    private int life;
    private int posX; // 飞行精灵实际X坐标
    private int posY; // 飞行精灵实际Y坐标
    private int baseX; // 起点指向终点的直线X坐标
    private int baseY; // 起点指向终点的直线Y坐标
    /** 飞行时间. 单位: 帧 */
    private int elapsed;
    /** 关联的精灵 */
    public Hunter anchor;
    /** 标签id, -1表示无 */
    public int labelId;

    /**
     * 释放关联精灵和标签, 开始退场动画.
     */
    public final void release() {
        // Mode 1 here versus 2 on arrival in updateAll; clearing labelId stops drawAll drawing the
        // label and findByKey matching it.
        game.releaseKey(anchor, labelId, 1);
        labelId = -1;
        startExit();
    }

    /**
     * 根据飞行进度和方向更新当前动画帧.
     */
    private void updateFrame() {
        // While flying, the frame moves over distance + 2 steps: forward with distance 2, duration
        // 25 and elapsed 10 gives startX + 10 * 4 / 25 = startX + 1, while backward counts down
        // from startX + 1. Once exiting, only the call in startExit sets the frame.
        if (exiting) {
            if (endPos > startX) {
                frame = startX + elapsed * distance / duration;
            } else {
                frame = endPos;
            }
        } else {
            frame = elapsed * (distance + 2) / duration;
            if (endPos > startX) {
                // 向前播放动画
                frame = startX + frame;
            } else {
                // 倒退播放动画
                frame = startX + 2 - (frame + 1);
            }
        }
    }

    /**
     * 开始退场动画.
     */
    public final void startExit() {
        game.playEffect(-1);
        // Setting exiting makes updateAll count life down from 3 instead of moving the entry.
        exiting = true;
        updateFrame();
    }

    /** 计算投影后的X坐标, 保留弹跳偏移. */
    private int projectX() {
        // Only the point on the straight line goes through Game's mapping; the bounce offset posX
        // - baseX is added unmapped.
        return Game.depthToY(baseX) + (posX - baseX);
    }

    /** 计算投影后的Y坐标, 保留弹跳偏移. */
    private int projectY() {
        return game.laneYAt(baseY) + (posY - baseY);
    }

    /** 计算精灵的场地X坐标. */
    public final int getFieldX() {
        return Game.yToDepth(projectX());
    }

    /**
     * 计算精灵的场地Y坐标.
     */
    public final int getFieldY() {
        return game.distanceAt(projectY());
    }

    /** 计算飞行精灵和指定Sprite间的距离 */
    public final int evaluate(Hunter other) {
        // Uses the unprojected posX and posY, not projectX and projectY.
        return Game.distance(posX, posY, other.x, other.y);
    }

    /** 初始化对象池. 用于预分配内存, 防止游戏过程中持续向内存堆中添加对象 */
    public static void init() {
        // The static initializer leaves the three slots null, so this must run before create;
        // count is not reset here.
        pool = new Projectile[3];
        for (int i = 3; --i >= 0; ) {
            pool[i] = new Projectile();
        }
    }

    /**
     * 复位对象池中的对象计数器(清空池中所有对象), 对象未析构.
     */
    public static void resetAll() {
        // Entries keep their fields; create overwrites the ones it sets when a slot is reused.
        count = 0;
    }

    /**
     * 添加对象到对象池.
     * @param fromX 起点
     * @param toX   终点. 注意, 可以向起点反向飞出对象
     */
    public static Projectile create(int fromX, int toX) {
        // With three active entries no slot is free, and the caller gets null.
        if (count >= 3) {
            return null;
        }
        Projectile old = pool[count++];
        old.startX = fromX;
        old.endPos = toX;
        old.exiting = false;
        old.life = 3;
        // 向前飞, 由起点到达终点.
        if (toX > fromX) {
            old.distance = toX - fromX;
            old.duration = 15 + old.distance * 5;
        } else if (toX < fromX) {
            old.distance = fromX - toX;
            old.duration = 6;
        }
        old.halfDuration = old.duration >> 1;
        old.halfDurationSquared = old.halfDuration * old.halfDuration;
        old.labelId = -1;
        return old;
    }

    /**
     * 更新对象池中每个对象的动画属性, 并回收退场动画已结束的对象.
     */
    public static void updateAll() {
        // Iterating downward means the swap removal below moves in pool[count - 1], which was
        // already updated this pass, so no entry is skipped or updated twice.
        for (int i = count; --i >= 0; ) {
            Projectile s = pool[i];
            if (s.exiting) {
                --s.life;
            } else {
                // arrived starts true and only launch clears it, so an entry never launched is
                // handled as arrived on its first update.
                if (!s.arrived) {
                    ++s.elapsed;
                    if (s.elapsed >= s.duration) {
                        // Setting both pos and base to the end point leaves a zero bounce offset
                        // at arrival.
                        s.baseX = s.posX = s.endPosX;
                        s.baseY = s.posY = s.endPosY;
                        s.arrived = true;
                    } else {
                        // 起点坐标与终点坐标间的线性变换
                        s.baseX = s.startPosX + (s.endPosX - s.startPosX) * s.elapsed / s.duration;
                        // Integer interpolation truncates: start 0, end 100, duration 25 and
                        // elapsed 10 give 40.
                        s.baseY = s.startPosY + (s.endPosY - s.startPosY) * s.elapsed / s.duration;

                        // 弹跳曲线(注: 当elapsed=0时, 此时的弹力最小!):
                        int half = s.elapsed < s.halfDuration ? s.halfDuration - s.elapsed : (s.elapsed - s.halfDuration);
                        // half runs from halfDuration down to 0 and back up, so the factor
                        // halfDurationSquared - half * half is 0 at the start and peaks at the
                        // midpoint: with halfDuration 12, elapsed 6 gives 144 - 36 = 108, i.e.
                        // 108/144 of the amplitude.
                        half = s.halfDurationSquared - half * half;
                        s.posX = s.baseX + (half * s.bounceX / s.halfDurationSquared);
                        s.posY = s.baseY + (half * s.bounceY / s.halfDurationSquared);
                    }
                }

                // Runs in the same pass as the arrival; the label is released and cleared before
                // onProjectileHit sees the entry.
                if (s.arrived) {
                    game.releaseKey(s.anchor, s.labelId, 2);
                    s.labelId = -1;
                    game.onProjectileHit(s);
                    s.startExit();
                } else {
                    s.updateFrame();
                }
            }
            // Reached three exiting passes after startExit (life 2, 1, 0); the retired entry is
            // parked at the old last index.
            if (s.life == 0) {
                --count;
                pool[i] = pool[count];
                pool[count] = s;
            }
        }
    }

    /**
     * 绘制对象池中的对象.
     */
    public static void drawAll(Graphics g, boolean exiting) {
        Image image;
        Projectile snapshot;
        for (int i = count; --i >= 0; ) {
            snapshot = pool[i];
            // A pass with exiting true draws exiting entries and any on frame 4; a pass with false
            // draws flying entries and any not on frame 4.
            if (exiting == snapshot.exiting || exiting == (snapshot.frame == 4)) {
                g.setClip(0, 18, 240, 282);
                image = snapshot.exiting ? highlightImages[snapshot.frame] : normalImages[snapshot.frame];

                int left = snapshot.projectX() - (image.getWidth() >> 1);
                // The extra 18 matches the clip's top edge; the image is centred on the projected
                // point.
                int top = 18 + snapshot.projectY() - (image.getHeight() >> 1);
                g.drawImage(image, left, top, 20); // Graphics.TOP | Graphics.LEFT
                if (snapshot.labelId >= 0) {
                    game.drawKey(g, snapshot.labelId, left + iconOffsetX[snapshot.frame], top + iconOffsetY[snapshot.frame], true, false);
                }
            }
        }
    }

    /** 查询指定标签id的动画属性 */
    public static Projectile findByKey(int id) {
        Projectile snapshot = null;
        for (int i = count; --i >= 0; ) {
            if ((snapshot = pool[i]).labelId == id) {
                return snapshot;
            }
        }
        return null;
    }

    /** 加载所有动画资源. */
    public static void loadImages(Game baseScreen) {
        // Images are read in stream order: five flight frames first, then four exit frames.
        for (int i = 0; i < 5; i++) {
            normalImages[i] = baseScreen.readImage();
        }
        for (int i = 0; i < 4; i++) {
            highlightImages[i] = baseScreen.readImage();
        }
    }

    public final void launch(int fromX, int fromY, int toX, int toY) {
        startPosX = fromX;
        startPosY = fromY;
        endPosX = toX;
        endPosY = toY;
        // Bounce is cleared here, so setBounce takes effect only when called after launch.
        bounceX = 0;
        bounceY = 0;
        baseX = posX = fromX;
        baseY = posY = fromY;
        elapsed = 0;
        arrived = false;
    }

    public final void setBounce(int bounceX, int bounceY) {
        this.bounceX = bounceX;
        this.bounceY = bounceY;
    }
}
