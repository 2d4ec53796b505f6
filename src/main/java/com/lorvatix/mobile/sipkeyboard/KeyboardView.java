/*
 * Draws a keyboard model onto an Android View. It draws straight onto a hardware-accelerated
 * canvas, or otherwise into an off-screen bitmap that is copied to the screen. Callers mark
 * pending work through setKeyboard, invalidateAllKeys, invalidateKey, invalidateLogo and the case
 * toggles. onDraw reads those flags and the dirty key set, and onDrawKeyboard redraws either
 * everything or just the listed keys, then resets all the dirty state. Each key is drawn at its
 * own origin in three layers: a fitted background, a label shrunk to fit the key width, and an
 * icon whose size depends on the key code and the keyboard type.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.lorvatix.mobile.utils.DisplayUtils;
import com.lorvatix.mobile.utils.DrawableUtils;
import com.lorvatix.mobile.utils.TypefaceUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KeyboardView extends View 
{
	/**
	 * Icon sizing factors for onDrawKeyTopVisual. The *_HEIGHT_SCALE values are fractions of the
	 * key height, and the *_RATIO values turn that icon height into a width. The names ending in 2
	 * are used on the branch where the keyboard reports isCompleteKeyboard2.
	 */
	private static final float CAPS_HEIGHT_SCALE2 = 0.3529f;
	private static final float CAPS_WIDTH_HEIGHT_RATIO2 = 1.2222f;
	private static final float DELETE_HEIGHT_SCALE_COMPLETE2 = 0.3529f;
	private static final float DELETE_WIDTH_HEIGHT_RATIO_COMPLETE2 = 1.662f;
	private static final float DIG_DELETE_HEIGHTSCALE = 0.33f;
	private static final float HEIGHTSCALE = 0.45f;
	/**
	 * Caps a label's drawn width at 90% of its key's width.
	 */
	private static final float MAX_LABEL_RATIO = 0.9f;
	private static final float PANDAHEIGHTSCALE = 0.4f;
	private static final float SPACEHEIGHTSCALE = 0.6f;
	private static final float SPACE_HEIGHT_SCALE_BIG2 = 0.0907f;
	private static final float SPACE_HEIGHT_SCALE_SMALL2 = 0.0907f;
	private static final float SPACE_WIDTH_HEIGHT_RATIO_BIG2 = 11.074f;
	private static final float SPACE_WIDTH_HEIGHT_RATIO_SMALL2 = 6.8581f;
	private static final float WIDTHSCALE = 0.52f;
	private static final String TAG = KeyboardView.class.getSimpleName();

	/**
	 * While null, onDrawKeyboard draws nothing and onMeasure keeps the default measurement.
	 */
	protected KeyboardModel keyboard;
	private final Paint paint = new Paint();
	/**
	 * Used only when the canvas is not hardware accelerated. It is kept at the view's size and
	 * recycled on detach or whenever the size changes.
	 */
	private Bitmap offScreenBuffer;
	/**
	 * Rebound to offScreenBuffer each time mayAllocateOffScreenBuffer succeeds, so it always
	 * targets the current bitmap.
	 */
	private Canvas offScreenCanvas = new Canvas();
	/**
	 * While set, invalidateKey and invalidateLogo do nothing, because the pending full redraw
	 * already covers them. onDrawKeyboard clears it after each pass.
	 */
	private boolean needInvalidateAllKeys = false;
	/**
	 * Only read in onDraw, where it counts as pending work that forces the buffer to be repainted.
	 */
	private boolean needInvalidateLogo = false;
	// invalidateKey may add from any thread while the UI thread iterates and clears.
	private Set<Key> invalidatedKeys = Collections.newSetFromMap(new ConcurrentHashMap<Key, Boolean>());
	
	public KeyboardView(Context context)
	{
		this(context, null);
	}
	

	public KeyboardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	
	/**
	 * The paints declared further down are already built here, because field initializers run
	 * before the constructor body.
	 */
	private void init()
	{
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);

		paintBounds.setStyle(Paint.Style.STROKE);
		paintBounds.setStrokeWidth(2);
		paintBounds.setColor(KeyboardParameters.COLOR_BACKGROUND_BORDER);
		
		paintBackgroundDown.setColor(KeyboardParameters.KEYBOARD_BACKGROUND_DOWN_COLOR);
		paintBackgroundDown.setStyle(Paint.Style.FILL);
		
		paintTopLine.setColor(KeyboardParameters.KEYBOARD_TOPLINE_COLOR);
		// The stroke is 1dp converted to pixels. onDrawTopLine also uses this width to offset the
		// line.
		paintTopLine.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1));
	}
	
	
	/**
	 * Requests a layout because onMeasure takes the view size from the model's occupied size.
	 */
	public void setKeyboard(KeyboardModel keyboard)
	{
		this.keyboard = keyboard;
		
		invalidateAllKeys();
		requestLayout();
	}
	
	
	public void invalidateAllKeys()
	{
		// Per-key entries are dropped since the full redraw replaces them.
		invalidatedKeys.clear();
		needInvalidateAllKeys = true;
		invalidate();
	}
	

	/**
	 * Queues one key for a partial redraw and invalidates only its rectangle in view coordinates.
	 * Example: a key at (10,20) of size 50x40 with left padding 4 and top padding 6 dirties
	 * (14,26)-(64,66). The call is ignored for a null key or while a full redraw is pending.
	 */
	public void invalidateKey(Key key)
	{
		if (!needInvalidateAllKeys && key != null)
		{
			invalidatedKeys.add(key);
			
			
			int x = (int)(key.getX() + getPaddingLeft());
			int y = (int)(key.getY() + getPaddingTop());
			
			// invalidate may only be called on the UI thread, so other threads go through
			// postInvalidate.
			if (Looper.myLooper() == Looper.getMainLooper())
			{
				invalidate(
					x,
					y,
					(int)(x + key.getWidth()),
					(int)(y + key.getHeight()));
			}
			else
			{
				postInvalidate(
					x,
					y,
					(int)(x + key.getWidth()),
					(int)(y + key.getHeight()));
			}
		}
	}
	
	
	/**
	 * Unlike invalidateKey, this has no thread check and calls invalidate directly, so callers
	 * must be on the UI thread.
	 */
	public void invalidateLogo(TopView topView)
	{
		if (!needInvalidateAllKeys && topView != null)
		{
			needInvalidateLogo = true;
			
			
			int x = (int)(topView.getX() + getPaddingLeft());
			int y = (int)(topView.getY() + getPaddingTop());

			invalidate(
					x,
					y,
					(int)(x + topView.getWidth()),
					(int)(y + topView.getHeight()));
		}
	}
	
	
	public void toUpperCase()
	{
		// Repeated calls are no-ops. A real change redraws every key, because both labels and
		// icons depend on the case.
		if (upperCase)
		{
			return;
		}
		
		upperCase = true;
		invalidateAllKeys();
	}
	
	
	public void toLowerCase()
	{
		if (!upperCase)
		{
			return;
		}
		
		upperCase = false;
		invalidateAllKeys();
	}
	
	
	/**
	 * The default case is lower case.
	 */
	public void toDefaultCase()
	{
		toLowerCase();
	}
	
	
	public boolean isUpperCase()
	{
		return upperCase;
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (keyboard == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		// The measure specs are ignored here: the size is always the model's occupied size plus
		// padding.
		setMeasuredDimension(keyboard.occupiedWidth + getPaddingLeft() + getPaddingRight(),
				keyboard.occupiedHeight + getPaddingTop() + getPaddingBottom());
	}
	
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Releases the bitmap. The next software draw allocates a new one.
		freeOffscreenBuffer();
	}
	
	
	/**
	 * A single rectangle reused by every partial redraw.
	 */
	private Rect clipRect = new Rect();
	/**
	 * Chooses the label case and is passed to Key.selectIcon.
	 */
	private boolean upperCase = false;

	@Override
	protected void onDraw(Canvas canvas) 
	{
        super.onDraw(canvas);

		// On an accelerated canvas the whole keyboard is drawn every frame. Otherwise the buffer
		// is repainted only when something is pending or the buffer does not exist yet, and it is
		// then copied to the screen.
		final boolean drawDirectly = canvasIsHardwareAccelerated(canvas);

		if (!drawDirectly)
		{
			final boolean invalidated = needInvalidateLogo || needInvalidateAllKeys || !invalidatedKeys.isEmpty();
			if (invalidated || offScreenBuffer == null)
			{
				// A false result means the view has zero width or height. The existing buffer, if
				// any, is then drawn into unchanged.
				if (mayAllocateOffScreenBuffer())
				{
					// The buffer may be new or resized, so everything has to be redrawn.
					needInvalidateAllKeys = true;

					offScreenCanvas.setBitmap(offScreenBuffer);
				}

				onDrawKeyboard(offScreenCanvas);
			}

			canvas.drawBitmap(offScreenBuffer, 0, 0, null);
		}
		else
		{
			onDrawKeyboard(canvas);
		}
    }
	
	
	/**
	 * Canvas.isHardwareAccelerated exists only from API 11, so older versions always count as
	 * software.
	 */
	private static boolean canvasIsHardwareAccelerated(Canvas canvas)
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            return canvas.isHardwareAccelerated();
        }

        return false;
    }
	

	/**
	 * Scales the paint's alpha by a second 0–255 alpha and keeps the RGB. Example: paint alpha 200
	 * with key alpha 128 gives 200*128/255 = 100 after integer division.
	 */
	private static void blendAlpha(Paint paint, int alpha)
	{
		final int color = paint.getColor();
		final int newAlpha = (paint.getAlpha() * alpha) / 255;

		paint.setARGB(newAlpha, Color.red(color), Color.green(color), Color.blue(color));
	}
	
	
	/**
	 * Returns false until the view has a non-zero size. Otherwise it makes sure the buffer matches
	 * the view, reallocating an ARGB_8888 bitmap on any mismatch, and returns true whether it
	 * reused the buffer or made a new one.
	 */
	private boolean mayAllocateOffScreenBuffer() 
	{
		final int height = getHeight();
		final int width = getWidth();
		if (height != 0 && width != 0) 
		{
			if (offScreenBuffer == null || offScreenBuffer.getWidth() != width || offScreenBuffer.getHeight() != height) 
			{
				freeOffscreenBuffer();

				offScreenBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}

			return true;
		}
		else 
		{
			return false;
		}
	}
	
	
	private void freeOffscreenBuffer()
	{
		// Detaches the bitmap from the canvas before recycling it, so the canvas does not keep a
		// recycled bitmap. setMatrix(null) resets the canvas transform to identity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			this.offScreenCanvas.setBitmap(null);
		}
		
		this.offScreenCanvas.setMatrix(null);
		
		if (offScreenBuffer != null) 
		{
			offScreenBuffer.recycle();
			offScreenBuffer = null;
		}
	}


	private void onDrawKeyboard(Canvas canvas)
	{
		if (keyboard == null)
		{
			return;
		}
		
		final boolean drawDirectly = canvasIsHardwareAccelerated(canvas);
		
		Drawable background = getBackground();
		
		// If nothing is flagged and no keys are queued, such as after a logo-only invalidation or
		// with a fresh buffer, the whole keyboard is redrawn.
		boolean drawAll = needInvalidateAllKeys || invalidatedKeys.isEmpty();
		
		if (drawAll || drawDirectly)
		{
			// A hardware canvas already has the background drawn by View, so only the buffer is
			// cleared and repainted here.
			if (!drawDirectly && background != null)
			{
				canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
				
				background.draw(canvas);
			}
			onDrawLogo(canvas);
			
			if (keyboard.doneKeyDisplay)
			{
				onDrawHideView(canvas);
			}
			
			if (keyboard.isCompleteKeyboard2())
			{
				onDrawTopLine(canvas);
				// Complete-2 layouts fill everything below 15.87% of the occupied height with the
				// down colour. This leaves a top band for the logo and hide view, whose text is
				// centred within that band.
				canvas.drawRect(
						0, 
						keyboard.occupiedHeight * 0.1587f, 
						keyboard.occupiedWidth, 
						keyboard.occupiedHeight, 
						paintBackgroundDown);
			}
			
			// Keys are painted in the model's sorted order, so where keys overlap the later ones
			// cover the earlier ones.
			for (Key key : keyboard.getSortedKeys())
			{
				onDrawKey(canvas, key, paint);
			}
		}
		else 
		{			
			for (Key key : invalidatedKeys)
			{
				// Queued keys that are no longer in the current model are skipped.
				if (!keyboard.hasKey(key))
				{
					continue;
				}
				
				if (background != null)
				{
					int x = (int)(key.getX() + getPaddingLeft());
					int y = (int)(key.getY() + getPaddingTop());
					
					clipRect.set(
							x,
							y, 
							(int)(x + key.getWidth()), 
							(int)(y + key.getHeight()));
					
					canvas.save();
					canvas.clipRect(clipRect);
					
					// Clearing first stops translucent parts of the background from building up
					// over the previous pixels.
					canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
					background.draw(canvas);
					
					canvas.restore();
				}
				
				onDrawKey(canvas, key, paint);
			}
		}
		
		// Every pass ends by resetting all dirty state, so the next draw starts with nothing
		// pending.
		invalidatedKeys.clear();
		needInvalidateAllKeys = false;
		needInvalidateLogo = false;
	}
	
	
	private final Paint paintBounds = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintBackgroundDown = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintTopLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	
	private void onDrawTopLine(Canvas canvas)
	{
		// The line is drawn at half its stroke width so that all of it lands inside the view
		// rather than half above y = 0.
		canvas.drawLine(
				0, 
				paintTopLine.getStrokeWidth() / 2, 
				keyboard.occupiedWidth, 
				paintTopLine.getStrokeWidth() / 2, 
				paintTopLine);
	}
	
	
	/**
	 * An IMAGE logo is decoded from base64 at the logo's size. A text logo is drawn
	 * centre-aligned, using x itself as the centre in complete-2 layouts and the middle of the
	 * logo box otherwise.
	 */
	private void onDrawLogo(Canvas canvas)
	{
		int width = (int)keyboard.getLogo().getWidth();
		int height = (int)keyboard.getLogo().getHeight();
		
		int x = (int)keyboard.getLogo().getX();
		int y = (int)keyboard.getLogo().getY();
		
		if (keyboard.getLogo().getType() == TopView.Type.IMAGE)
		{
			Drawable drawable = DrawableUtils.getDrawablefromBase64Data(keyboard.getLogo().getIcon(), width, height);	
			drawIcon(canvas, drawable, x, y, width, height);
		}
		else 
		{
			if (keyboard.isCompleteKeyboard2())
			{
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(KeyboardParameters.KEY_LOGO2_TEXT_COLOR);
				paint.setTextSize(DisplayUtils.spToPx(getContext(), KeyboardParameters.KEY_TEXT_LOGO2_SIZE));
				
				// Centres the text vertically in the top band: baseline = bandCentre − (ascent +
				// descent)/2. Example: occupiedHeight 1000, ascent −30 and descent 8 give 79.35 +
				// 15 − 4 = 90.35.
				canvas.drawText(
						keyboard.getLogo().getIcon(), 
						x, 
						keyboard.occupiedHeight * 0.1587f / 2 - paint.descent() / 2 - paint.ascent() / 2, 
						paint);
			}
			else 
			{
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(KeyboardParameters.KEY_LOGO_TEXT_COLOR);
				paint.setTextSize(DisplayUtils.spToPx(getContext(), 16));
				canvas.drawText(keyboard.getLogo().getIcon(), x + keyboard.getLogo().getWidth() / 2f, y + paint.getTextSize(), paint);
			}
		}
	}
	
	
	/**
	 * Follows the same image, complete-2 text and plain text branches as onDrawLogo, using the
	 * hide-keyboard colours and sizes.
	 */
	private void onDrawHideView(Canvas canvas)
	{
		int width = (int) keyboard.getHideKeyboardView().getWidth();
		int height = (int) keyboard.getHideKeyboardView().getHeight();
		
		int x = (int) keyboard.getHideKeyboardView().getX();
		int y = (int) keyboard.getHideKeyboardView().getY();
		
		if (keyboard.getHideKeyboardView().getType() == TopView.Type.IMAGE)
		{
			Drawable drawable = DrawableUtils.getDrawablefromBase64Data(keyboard.getHideKeyboardView().getIcon(), width, height);	
			drawIcon(canvas, drawable, x, y, width, height);
		}
		else
		{
			if (keyboard.isCompleteKeyboard2())
			{
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(KeyboardParameters.KEY_ENTER2_TEXT_COLOR);
				paint.setTextSize(DisplayUtils.spToPx(getContext(), KeyboardParameters.KEY_TEXT_ENTER2_SIZE));
				
				canvas.drawText(
						keyboard.getHideKeyboardView().getIcon(), 
						x, 
						keyboard.occupiedHeight * 0.1587f / 2 - paint.descent() / 2 - paint.ascent() / 2, 
						paint);
			}
			else
			{
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(KeyboardParameters.KEY_ENTER_TEXT_COLOR);
				paint.setTextSize(DisplayUtils.spToPx(getContext(), 18));
				canvas.drawText(
						keyboard.getHideKeyboardView().getIcon(), 
						x + keyboard.getHideKeyboardView().getWidth() / 2f, 
						y + paint.getTextSize(), 
						paint);
			}
		}
	}
	
	
	private void onDrawKey(Canvas canvas, Key key, Paint paint)
	{		
		// The key origin is truncated to whole pixels. Everything after this draws relative to the
		// key's top-left corner until the matching translate undoes it.
		float tx = (int)(key.getX() + getPaddingLeft());
		float ty = (int)(key.getY() + getPaddingTop());		
		canvas.translate(tx, ty);
			
		// Key backgrounds are drawn only on versions newer than API 8.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
			Drawable background = key.selectBackgroundDrawable(keyboard.keyWithAnimation);
			if (background != null)
			{
				onDrawKeyBackground(canvas, key, background);
			}
		}
		
		onDrawKeyTopVisual(canvas, key, paint);
		
		// Only CODE_SPACE keys get the rounded outline.
		if (key.getCode() == Constants.CODE_SPACE)
		{
			onDrawKeyBounds(canvas, key);
		}
		
		canvas.translate(-tx, -ty);
	}
	
	
	/**
	 * Fits the drawable inside the key while keeping its aspect ratio, and centres it. Example: a
	 * 100x50 key with a 40x40 drawable gives scale min(2.5, 1.25) = 1.25, a 50x50 result, and an
	 * offset of (25, 0).
	 */
	private void onDrawKeyBackground(Canvas canvas, Key key, Drawable background)
	{
		int width = (int)key.getWidth();
		int height = (int)key.getHeight();
		final int intrinsicWidth = background.getIntrinsicWidth();
		final int intrinsicHeight = background.getIntrinsicHeight();
		
		int x = 0;
		int y = 0;
		
		// A value of -1 means the drawable has no intrinsic size. Scaling needs both dimensions;
		// otherwise the drawable fills the key.
		if (intrinsicWidth != -1 && intrinsicHeight != -1)
		{
			// Scale the drawable to fit the key, keeping its aspect ratio, and center it.
			final float scaleX = width / (float)intrinsicWidth;
			final float scaleY = height / (float)intrinsicHeight;
			final float scale = Math.min(scaleX, scaleY);
			
			final int newWidth = (int)(scale * intrinsicWidth);
			final int newHeight = (int)(scale * intrinsicHeight);
			
			x = (width - newWidth) / 2;
			y = (height - newHeight) / 2;
			
			width = newWidth;
			height = newHeight;
		}
		
		final Rect bounds = background.getBounds();
		// Bounds stay anchored at (0,0) because the translation below does the positioning. They
		// are reset only when the size differs.
		if (bounds.right != width || bounds.bottom != height)
		{
			bounds.set(0, 0, width, height);
		}
		
		canvas.translate(x, y);
		background.draw(canvas);
		canvas.translate(-x, -y);
	}
	
	
	private void onDrawKeyBounds(Canvas canvas, Key key)
	{
		// The outline is inset by a tenth horizontally and a sixth vertically. Example: a 200x60
		// key gets the outline (20,10)-(180,50).
		RectF rect = new RectF(
				key.getWidth() / 10, 
				key.getHeight() / 6,
				key.getWidth() * 9 / 10,
				key.getHeight() * 5 / 6);
		canvas.drawRoundRect(rect, Constants.RADIUS, Constants.RADIUS, paintBounds);
		
	}
	
	
	private void onDrawKeyTopVisual(Canvas canvas, Key key, Paint paint)
	{
		float width = key.getWidth();
		float height = key.getHeight();
		float centerX = width * 0.5f;
		float centerY = height * 0.5f;
		
		// A key may have both a label and an icon, and both are drawn with the icon on top.
		String iconBase64Data = key.selectIcon(keyboard.keyWithAnimation, upperCase);
		
		// Back, alpha/symbol switch and 123 keys keep their label's case. All other labels follow
		// upperCase.
		String label = key.getLabel() == null? null : key.getCode() == Constants.CODE_BACK 
				|| key.getCode() == Constants.CODE_BACK2
				|| key.getCode() == Constants.CODE_SWITCH_ALPHA_SYMBOL2 
				|| key.getCode() == Constants.CODE_SWITCH_ALPHA_SYMBOL
				|| key.getCode() == Constants.CODE_123
				|| key.getCode() == Constants.CODE_1232? key.getLabel() 
				: upperCase ? key.getLabel().toUpperCase() : key.getLabel().toLowerCase();
		
		if (label != null) 
		{
			// These complete-2 keys use a fixed colour and the key's sp size, and are centred by
			// ascent and descent. They skip the width fit and the alpha blend, and keep whatever
			// typeface the shared paint last had.
			if(key.getCode() == Constants.CODE_SWITCH_ALPHA_SYMBOL2 || key.getCode() == Constants.CODE_BACK2 || key.getCode() == Constants.CODE_1232){
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(KeyboardParameters.KEY_ENTER2_TEXT_COLOR);
				paint.setTextSize(DisplayUtils.spToPx(getContext(), key.getKeyTextSize()));
				
				canvas.drawText(label, centerX, centerY - paint.descent() / 2 - paint.ascent() / 2, paint);
			}
			else { 
			paint.setTypeface(key.selectTypeface());
			paint.setTextSize(key.selectTextSize(getContext()));	
			// Half the height of a reference character is added to the centre so the glyphs look
			// vertically centred.
			float textAscent = TypefaceUtils.getReferenceCharHeight(paint) / 2f;
			
			float textY = centerY + textAscent;
			paint.setTextAlign(Paint.Align.CENTER);
			
			// Shrink the text size so the label fits within the key width.
			final float textHorizScale = Math.min(1.0f, MAX_LABEL_RATIO * width / TypefaceUtils.getStringWidth(label, paint));
			// Example: a 100px key and a 120px-wide label give min(1, 90/120) = 0.75 of the size.
			// Labels that already fit keep their size.
			paint.setTextSize(paint.getTextSize() * textHorizScale);
			
			// Complete-2 layouts take the key's fixed text colour. Other layouts use the colour
			// the key selects.
			paint.setColor(keyboard.isCompleteKeyboard2() ? key.getKeyTextColor() : key.selectTextColor());
			paint.clearShadowLayer();
			
			blendAlpha(paint, key.getAlpha());

			canvas.drawText(label, 0, label.length(), centerX, textY, paint);

			// Leaves the shared paint without a shadow layer and with a scale of 1 for the next
			// draw.
			paint.clearShadowLayer();
			paint.setTextScaleX(1.0f);
		}}
	

		if (iconBase64Data != null)
		{
			// Icon sizes come from the key height and are chosen by key code and layout. Example
			// with the default rule: height 80 gives (int)(80*0.45) = 36, scaled by 1.5 to a 54x54
			// icon. Complete-2 caps at height 85 gives 29, so the icon is 35x29.
			int position_x = 0, position_y = 0;
			int iconWidth = 0, iconHeight = 0;
				
			if (keyboard.isCompleteKeyboard2())
			{
				if (key.getCode() == Constants.CODE_CAPSLOCK2)
				{	
					iconHeight = (int) (height * CAPS_HEIGHT_SCALE2);
					iconWidth = (int) (iconHeight * CAPS_WIDTH_HEIGHT_RATIO2);
				}
				else if (key.getCode() == Constants.CODE_DELETE || key.getCode() == Constants.CODE_DIGITAL_DELETE)
				{
					iconHeight = (int) (height * DELETE_HEIGHT_SCALE_COMPLETE2);
					iconWidth = (int) (iconHeight * DELETE_WIDTH_HEIGHT_RATIO_COMPLETE2);
				}
				else if (key.getCode() == Constants.CODE_SPACE2)
				{
					if(keyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER)
					{
						iconHeight = (int) (height * SPACE_HEIGHT_SCALE_SMALL2);
						iconWidth = (int) (iconHeight * SPACE_WIDTH_HEIGHT_RATIO_SMALL2);
					}
					else
					{
						iconHeight = (int) (height * SPACE_HEIGHT_SCALE_BIG2);
						iconWidth = (int) (iconHeight * SPACE_WIDTH_HEIGHT_RATIO_BIG2);
					}
				}
				else
				{
					iconHeight = (int) (1.5f * (int) (height * HEIGHTSCALE));
					iconWidth = iconHeight;
				}
			}
			else
			{
				if (key.getCode() == Constants.CODE_SPACE)
				{
					iconHeight = (int) (height * SPACEHEIGHTSCALE);
					iconWidth = 6 * iconHeight;
				}
				else if (key.getCode() == Constants.CODE_DELETE)
				{
					iconHeight = (int) (height * HEIGHTSCALE);
					iconWidth = (int) (1.7f * iconHeight);
				}
				else if (key.getCode() == Constants.CODE_DIGITAL_DELETE)
				{
					iconHeight = (int) (height * DIG_DELETE_HEIGHTSCALE);
					iconWidth = (int) (1.7f * iconHeight);
				}
				else if (key.getCode() == Constants.CODE_PANDA)
				{
					iconHeight = (int) (height * PANDAHEIGHTSCALE);
					iconWidth = iconHeight ;
				}
				else if (key.getCode() == Constants.CODE_CAPSLOCK)
				{
					iconHeight = (int) (1.8f * (int) (height * HEIGHTSCALE));
					iconWidth = iconHeight;
				}
				else
				{
					iconHeight = (int) (1.5f * (int) (height * HEIGHTSCALE));
					iconWidth = iconHeight;
				}
			}
						
			// Centres the icon in the key. The halves use integer division, so odd sizes shift the
			// icon by up to one pixel.
			position_x = (int) (centerX - iconWidth / 2);
			position_y = (int) (centerY - iconHeight / 2);
			
			// The icon is decoded from base64 at its target size on every draw.
			Drawable drawable = DrawableUtils.getDrawablefromBase64Data(iconBase64Data, iconWidth, iconHeight);
			
			drawIcon(canvas, drawable, position_x, position_y, iconWidth, iconHeight);
		}
	}
	
	
	/**
	 * Draws the drawable into the given rectangle by translating the canvas to (x,y) with bounds
	 * at the origin, then undoing the translation.
	 */
	private void drawIcon(Canvas canvas, Drawable drawable, int x, int y, int width, int height)
	{
		canvas.translate(x, y);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
			
		canvas.translate(-x, -y);
	}
}
