/*
 * Password entry box that draws a fixed row of five to ten cells (six by default) into an
 * offscreen bitmap, with one label per cell, either inside a boxed grid or above short underlines.
 * Each inserted character fills the next blank cell and is appended to the stored text, and each
 * deletion blanks the last filled cell. The cell list invalidatedCharacter is the shared state:
 * its offsets come from the view size, onDraw repaints from it, and flagged cells are wiped with a
 * clearing paint before their label is drawn again. Input, keyboard and back-key events go to an
 * optional delegator.
 */
package com.lorvatix.mobile.sipedit.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.lorvatix.mobile.sipedit.SipEditText;
import com.lorvatix.mobile.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 类功能：网格密码输入框
 */
public class GridSipEditText extends SipEditText {

    /**
     * Bundle keys written by onSaveInstanceState and read by onRestoreInstanceState; both must
     * stay in step.
     */
    private static final String KEY_SUPER_INSTANCE = "supperInstance";//保存EditText的实例
    private static final String KEY_GRID_STYLE = "gridStyleInstance";//保存GridEditText的格式的实例
    private static final String encryptShowedCharacter = "●";
    /**
     * Counts outside MIN_GRIDNUMBER..MAX_GRIDNUMBER are replaced by this default in init and
     * initNodeSize.
     */
    private static final int DEFAULT_GRIDNUMBER = 6;  //默认数字个数
    private static final int MAX_GRIDNUMBER = 10;//最大数字个数
    private static final int MIN_GRIDNUMBER = 5; //最小数字个数
    /**
     * Margin in pixels kept between the view edges and the frame or underlines on every side.
     */
    private static final int DEFINED_OFFSET = 10;  //默认偏移
    private int cirdNumber;// 数字个数
    private int gridWidth; // 宽度
    private int gridHeight; // 高度
    /**
     * Reused for every frame and pointed at mBitmap in onDraw; freeOffscreenBuffer detaches it
     * before the bitmap is recycled.
     */
    private Canvas mCanvas = new Canvas();
    private int viewWidth;
    private int viewHeight;
    /**
     * Uses the CLEAR transfer mode, so whatever it fills becomes transparent; it erases a cell's
     * old label.
     */
    private Paint cleanPaint;
    private Paint paint;
    private Bitmap mBitmap;
    /**
     * One entry per cell, in order, so index i holds the i-th character of the text; rebuilt by
     * initNodeOffset.
     */
    private List<Nodeparams> invalidatedCharacter = new ArrayList<Nodeparams>();
    /**
     * Turns false once every cell is filled, which makes further insertions no-ops, and turns true
     * again on deletion.
     */
    private boolean isEnterable = true;
    /**
     * Given in dp and converted to pixels each time labels are drawn; no redraw is requested here.
     */
    private int textSize = 30;
    private GridSipEditTextDelegator gridSipEditTextDelegator;
    private int gridColor = 0xFF000000;
    private int nodeColor = 0xFF000000;
    /**
     * Also used as inner padding around labels and when laying out cells; changing it takes effect
     * only at the next layout.
     */
    private int storkeWidth = 3;
    private GridStyle gridStyle = GridStyle.GRID;

    public GridSipEditText(Context context) {
        super(context);
        init();
    }

    public GridSipEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setGridSipEditTextDelegator(GridSipEditTextDelegator gridSipEditTextDelegator) {
        this.gridSipEditTextDelegator = gridSipEditTextDelegator;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
        invalidate();
    }

    public void setNodeColor(int nodeColor) {
        this.nodeColor = nodeColor;
        invalidate();
    }

    /**
     * The bitmap is not cleared between frames, so the old style's lines would remain without this
     * erase.
     */
    public void setGridStyle(GridStyle gridStyle) {
        this.gridStyle = gridStyle;
        if (mBitmap != null)
            mBitmap.eraseColor(0);
        invalidate();
    }

    public void setStorkeWidth(int storkeWidth) {
        this.storkeWidth = storkeWidth;
    }

    public void setCirdNumber(int cirdNumber) {
        this.cirdNumber = cirdNumber;
        // Checked as in init(); the cells are laid out again and the old ones wiped from the bitmap.
        initNodeSize();
        initNodeOffset();
        setPasswordMaxLength(this.cirdNumber);
        if (mBitmap != null)
            mBitmap.eraseColor(0);
        invalidate();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // 设置个数
        if (cirdNumber < MIN_GRIDNUMBER || cirdNumber > MAX_GRIDNUMBER) {
            cirdNumber = DEFAULT_GRIDNUMBER;
        }
        // Drops the default EditText background so only the bitmap drawn in onDraw is visible.
        setBackgroundDrawable(null);
        paint = new Paint();
        cleanPaint = new Paint();
        cleanPaint.setAlpha(255);
        cleanPaint.setAntiAlias(true);
        cleanPaint.setStyle(Paint.Style.FILL);
        cleanPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setPasswordMaxLength(cirdNumber);
    }

    private void initNodeSize() {
        // 设置个数
        if (cirdNumber < MIN_GRIDNUMBER || cirdNumber > MAX_GRIDNUMBER)
            cirdNumber = DEFAULT_GRIDNUMBER;
        // Integer division drops any remainder; for a 623 px wide view with stroke 3 and six
        // cells, (623 - 20 - 3) / 6 = 100.
        gridWidth = (viewWidth - 2 * DEFINED_OFFSET - storkeWidth) / cirdNumber;
        gridHeight = viewHeight;
    }

    private void initNodeOffset() {
        invalidatedCharacter.clear();
        // With the numbers above, cells start at 13, 113, ..., 513, and the last one ends at 613,
        // where the right border is drawn (viewWidth - DEFINED_OFFSET).
        int gridCurrentNode = DEFINED_OFFSET + storkeWidth;
        for (int index = 0; index < cirdNumber; index++) {
            Nodeparams nodeparams = new Nodeparams();
            nodeparams.setOffset(gridCurrentNode);
            // A single space marks an empty cell; onInsertCharacters only fills cells still
            // holding it.
            nodeparams.setLabel(" ");
            invalidatedCharacter.add(nodeparams);
            gridCurrentNode = gridCurrentNode + gridWidth;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Returns false while the view has no size; otherwise it ensures a bitmap of the current
        // size, laying cells out again if it had to be recreated.
        if (mayAllocateOffScreenBuffer()) {
            mCanvas.setBitmap(mBitmap);
            if (gridStyle == GridStyle.GRID)
                onDrawGridSip(mCanvas);
            else
                onDrawShortLine(mCanvas);
        }
        // When the view has no size yet, mBitmap may still be null and nothing is drawn.
        if (mBitmap != null)
            canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    private void onDrawGridSip(Canvas canvas) {
        if (gridWidth == 0 || gridHeight == 0)
            return;
        // 初始化画笔
        paint.setColor(gridColor);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(storkeWidth);
        paint.setAntiAlias(true);

        // 画顶、底、右的线
        onDrawViewTopBottomRight(canvas);

        // 画网格线
        onDrawGridColumn(canvas);

        if (getInputLength() <= cirdNumber) {
            onDrawCircle(canvas);
        }
    }

    private void onDrawShortLine(Canvas canvas) {
        paint.setColor(gridColor);
        paint.setStrokeWidth(storkeWidth);
        paint.setAntiAlias(true);
        for (int i = 0; i < invalidatedCharacter.size(); i++) {
            int offset = invalidatedCharacter.get(i).getOffset();
            // Each underline spans the middle two thirds of its cell; with offset 13, width 100
            // and stroke 3 it runs from x = 30 to x = 97, DEFINED_OFFSET above the bottom.
            canvas.drawLine(offset + storkeWidth / 2 + gridWidth / 6, viewHeight - DEFINED_OFFSET, offset
                            + storkeWidth / 2 + gridWidth * 5 / 6, viewHeight - DEFINED_OFFSET, paint
            );
        }
        if (getInputLength() <= cirdNumber) {
            onDrawCircle(canvas);
        }
    }

    // 画顶、底、右的线
    private void onDrawViewTopBottomRight(Canvas canvas) {
        // Only top, bottom and right are drawn here; the left edge comes from the first cell's
        // column line in onDrawGridColumn.
        canvas.drawLine(DEFINED_OFFSET + storkeWidth, DEFINED_OFFSET,
                viewWidth - DEFINED_OFFSET, DEFINED_OFFSET, paint);
        canvas.drawLine(DEFINED_OFFSET + storkeWidth, viewHeight
                        - DEFINED_OFFSET, viewWidth - DEFINED_OFFSET, viewHeight
                - DEFINED_OFFSET, paint);
        canvas.drawLine(viewWidth - DEFINED_OFFSET, DEFINED_OFFSET,
                viewWidth - DEFINED_OFFSET, viewHeight - DEFINED_OFFSET, paint);
    }

    // 画字符
    private void onDrawCircle(Canvas canvas) {
        for (int i = 0; i < invalidatedCharacter.size(); i++) {
            Nodeparams nodeparams = invalidatedCharacter.get(i);
            // The label box is inset by half a stroke on each side; offset 13, width 100 and
            // stroke 3 give left 14 and right 111 after truncation.
            nodeparams
                    .setBound(
                            (int) (invalidatedCharacter.get(i).getOffset() + storkeWidth * 0.5F),
                            DEFINED_OFFSET + storkeWidth,
                            (int) (invalidatedCharacter.get(i).getOffset()
                                    + gridWidth - storkeWidth * 0.5F),
                            (int) (viewHeight - storkeWidth - DEFINED_OFFSET - 2.0F));

            Rect rect = invalidatedCharacter.get(i).getBound();
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // FontMetrics top is negative, so subtracting the mean of top and bottom from the box
            // centre centres the glyph vertically.
            int baseline = (int) (rect.centerY() - fontMetrics.top / 2.0F - fontMetrics.bottom / 2.0F);
            paint.setTextSize(DisplayUtils.dpToPx(getContext(), textSize));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(nodeColor);
            // Unflagged cells are drawn again over identical pixels; flagged ones are erased first
            // and the flag is reset, so the erase happens once per change.
            if (!invalidatedCharacter.get(i).isNeedDelet()) {
                canvas.drawText(invalidatedCharacter.get(i).getLabel(), rect.centerX(), baseline, paint);
            } else {
                // The erase rectangle is inset by a full stroke so the grid lines around the cell
                // survive.
                canvas.drawRect(invalidatedCharacter.get(i).getOffset() + storkeWidth, DEFINED_OFFSET + storkeWidth,
                        invalidatedCharacter.get(i).getOffset() + gridWidth - storkeWidth, viewHeight - storkeWidth - DEFINED_OFFSET,
                        cleanPaint);
                canvas.drawText(invalidatedCharacter.get(i).getLabel(), rect.centerX(), baseline, paint);
                invalidatedCharacter.get(i).setIsNeedDelet(false);
            }
        }
    }

    // 画格子边界线
    private void onDrawGridColumn(Canvas canvas) {
        // Draws one vertical line at each cell's left edge; the last cell's right edge comes from
        // onDrawViewTopBottomRight.
        for (int i = 0; i < invalidatedCharacter.size(); i++) {
            float offset = invalidatedCharacter.get(i).getOffset();
            canvas.drawLine(offset, DEFINED_OFFSET, offset, viewHeight
                    - DEFINED_OFFSET, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only records the size; the bitmap and cell layout are rebuilt lazily in onDraw.
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public void onInsertCharacters(String s) {
        Editable editable = getText();
        // The current text length is the index of the cell that receives this character.
        int len = editable.length();
        // Before the first sized draw the list is empty, so it is built here for get(len) to
        // succeed, using whatever gridWidth holds now.
        if (invalidatedCharacter.size() == 0) {
            initNodeOffset();
        }
        if (len < cirdNumber && isEnterable) {
            Nodeparams nodeparams = invalidatedCharacter.get(len);
            if (nodeparams.getLabel().equals(" ")) {
                if (isEncryptState()) {
                    // When the last character is shown, any pending mask timer is cancelled, the
                    // previous cell is masked at once (text is still len long, so cell len - 1),
                    // the new character is shown plain, and the timer masks it 1.5 s later.
                    if (!sipParams.isLastCharacterShown()) {
                        nodeparams.setLabel(encryptShowedCharacter);
                    } else {
                        sipHandler.removeCallbacks(replaceRunnable);
                        replaceLastCharacter();
                        nodeparams.setLabel(s);
                        invalidateNode(nodeparams);
                        sipHandler.postDelayed(replaceRunnable, 1500);
                    }
                } else {
                    nodeparams.setLabel(s);
                }
                invalidateNode(invalidatedCharacter.get(len));
                if (getInputLength() == cirdNumber) {
                    isEnterable = false;
                } else {
                    isEnterable = true;
                }
            }
            // The stored text gets the mask character whenever the input is encrypted, even while
            // the last character is shown, and the plain character otherwise.
            setText(editable.toString() + (isEncryptState() ? encryptShowedCharacter : nodeparams.getLabel()));
            // len + 1 equal to the count means this insertion filled the final cell; it runs after
            // setText, so the delegator sees the full text.
            if (len + 1 == cirdNumber) {
                if (gridSipEditTextDelegator != null) {
                    gridSipEditTextDelegator.onInputComplete(this);
                }
            }
            if (gridSipEditTextDelegator != null)
                gridSipEditTextDelegator.onTextSizeChange(GridSipEditStateType.INPUT);
        }
    }

    private Runnable replaceRunnable = new Runnable() {
        @Override
        public void run() {
            replaceLastCharacter();
        }
    };

    /**
     * Masks the cell of the current last character and flags it so its plain label is erased
     * first; does nothing on empty text.
     */
    private void replaceLastCharacter() {
        int len = getText().length();
        if (len <= 0) {
            return;
        }
        Nodeparams params = invalidatedCharacter.get(len - 1);
        params.setLabel(encryptShowedCharacter);
        params.setIsNeedDelet(true);
        invalidateNode(params);
    }

    @Override
    public void onLastCharacterDeleted() {
        Editable editable = getText();
        int len = editable.length();
        // 当前长度大于0，并且首格已有字符，即可删除
        if (len > 0 && !invalidatedCharacter.get(0).getLabel().equals(" ")) {
            isEnterable = true;
            // With three characters entered, len is 3 and cell 2 is blanked and flagged for
            // erasing.
            invalidatedCharacter.get(len - 1).setLabel(" ");
            invalidatedCharacter.get(len - 1).setIsNeedDelet(true);
            invalidateNode(invalidatedCharacter.get(len - 1));
            setText(editable.toString().substring(0, editable.length() - 1));
            if (gridSipEditTextDelegator != null)
                gridSipEditTextDelegator.onTextSizeChange(GridSipEditStateType.DELETE);
        }
    }

    @Override
    public void afterClickDown() {
        if (gridSipEditTextDelegator != null)
            gridSipEditTextDelegator.afterClickDown(this);
    }

    @Override
    public void onKeyboardShown() {
        if (gridSipEditTextDelegator != null)
            gridSipEditTextDelegator.beforeKeyboardShow(this, keyboardHeight);
    }

    @Override
    public void onKeyboardDismiss() {
        if (gridSipEditTextDelegator != null)
            gridSipEditTextDelegator.afterKeyboardHidden(this, keyboardHeight);
    }

    @Override
    public void clear() {
        // Nothing to wipe on empty input, so the parent's clear is skipped too.
        if (getInputLength() == 0)
            return;
        super.clear();
        // Every cell is flagged so the next draw erases its old label before drawing the blank
        // one.
        for (int i = 0; i < cirdNumber; i++) {
            invalidatedCharacter.get(i).setIsNeedDelet(true);
            invalidatedCharacter.get(i).setLabel(" ");
        }
        invalidate();
    }

    public void invalidateNode(Nodeparams nodeparams) {
        // Repaints only the cell's column, from its offset to offset plus gridWidth, at full
        // height.
        invalidate(nodeparams.getOffset(), 0, (nodeparams.getOffset() + gridWidth),
                gridHeight);
    }

    private boolean mayAllocateOffScreenBuffer() {
        if (viewWidth == 0 || viewHeight == 0) {
            return false;
        }

        if (mBitmap != null) {
            if (mBitmap.getWidth() == viewWidth
                    && mBitmap.getHeight() == viewHeight) {
                return true;
            }
        }
        // A size change discards the old buffer and lays cells out again, which resets every label
        // to blank.
        freeOffscreenBuffer();
        initNodeSize();
        initNodeOffset();
        mBitmap = Bitmap.createBitmap(viewWidth, viewHeight,
                Bitmap.Config.ARGB_8888);
        return true;
    }

    private void freeOffscreenBuffer() {
        // Detaching the bitmap from the canvas is only done from API 14 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mCanvas.setBitmap(null);
        }
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public boolean isShow() {
        return isKeyBoardShowing();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // mBitmap becomes null, so onDraw creates a new buffer if the view is drawn again.
        freeOffscreenBuffer();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Restores the style from its ordinal, as written by onSaveInstanceState; a state that
            // is not a Bundle goes to the parent unchanged.
            gridStyle = GridStyle.values()[bundle.getInt(KEY_GRID_STYLE)];
            state = bundle.getParcelable(KEY_SUPER_INSTANCE);
        }
        super.onRestoreInstanceState(state);
        initNodeOffset();
        initNodeSize();
        // Any restored input is wiped, and every cell is flagged and blanked when there was input.
        clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the keyboard is showing is consumed and reported to the delegator; otherwise
        // it goes to the parent.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboard == null || !keyboard.isShowing()) {
                return super.onKeyDown(keyCode, event);
            } else {
                if (gridSipEditTextDelegator != null)
                    gridSipEditTextDelegator.onBackPressed(this);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            return super.onKeyDown(keyCode, event);
        } else {
            // Every other key apart from menu and home is consumed, so hardware keys never reach
            // the EditText's own handling.
            return true;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SUPER_INSTANCE, super.onSaveInstanceState());
        bundle.putInt(KEY_GRID_STYLE, gridStyle.ordinal());
        return bundle;
    }

    public static int getMaxGridnumber() {
        return MAX_GRIDNUMBER;
    }

    public static int getMinGridnumber() {
        return MIN_GRIDNUMBER;
    }

    public static String getVersion() {
        return "5.3.3.2";
    }

    /**
     * Saved by ordinal, so reordering these constants changes how saved state is read back.
     */
    public enum GridStyle {
        GRID, SHORT_LINE
    }

    /**
     * Per-cell state: left x offset, current label, label box recomputed on each draw, and a flag
     * asking the next draw to erase the cell.
     */
    static class Nodeparams {
        private int Offset;
        private String label;
        private Rect bound = new Rect();
        private boolean isNeedDelet;

        public void setBound(int left, int top, int right, int bottom) {
            bound.set(left, top, right, bottom);
        }

        public Rect getBound() {
            return bound;
        }

        public boolean isNeedDelet() {
            return isNeedDelet;
        }

        public void setIsNeedDelet(boolean isNeedDelet) {
            this.isNeedDelet = isNeedDelet;
        }

        public int getOffset() {
            return Offset;
        }

        public void setOffset(int offset) {
            Offset = offset;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
