/*
 * Runs an on-screen secure keyboard in its own application windows: one window holds the
 * MainKeyboardView and a second full-screen, untouchable window holds key-press previews. The view
 * reports touches through the MainKeyboardView.Listener callbacks, and onKeyUp routes each key
 * code to a layout switch, a case toggle, a delete, the finish action or a character insert.
 * Inserted characters are counted in currentLength. When sipParams asks for encryption they are
 * also fed to a SipCryptor, which later produces the SipResult. Seven KeyboardModel layouts are
 * built lazily and cached, and showing the keyboard reshuffles the layouts of the current family.
 * Window add and remove run on the main looper, either directly or through SipKeyboardHandler.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.log.MLog;
import com.lorvatix.mobile.sipcryptor.SipCryptor;
import com.lorvatix.mobile.utils.DisplayUtils;
import com.lorvatix.mobile.utils.StringUtils;
import com.lorvatix.mobile.utils.WeakReferenceHandlerGuard;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Acts as its own view listener: it registers with keyboardView each time the window is added and
 * unregisters when it is removed, so callbacks arrive only while it is showing.
 */
public class SipKeyboard implements MainKeyboardView.Listener {

  private final static String TAG = SipKeyboard.class.getSimpleName();

  private final Context context;

  /**
   * Built once in the constructor and reused for every addView of keyboardView.
   */
  private final WindowManager.LayoutParams keyboardLP;
  /**
   * Layout for the preview overlay window; see getPreviewPlacerViewLayoutParams.
   */
  private final WindowManager.LayoutParams previewPlacerViewLP;
  private final SipKeyboardListener sipKeyboardListener;

  /**
   * Pixel size passed to every KeyboardModel and layout; keyboardWidth also bounds the preview's
   * left margin.
   */
  private final int keyboardWidth;
  private final int keyboardHeight;

  private final WindowManager windowManager;
  private final MainKeyboardView keyboardView;
  private final RelativeLayout previewPlacerView;
  private final Handler handler;
  private final SipParams sipParams;

  /**
   * Message codes for handler; the show and hide paths post them when called off the main thread.
   */
  private static final int MESSAGE_SHOW_KEYBOARD = 1;
  private static final int MESSAGE_HIDE_KEYBOARD = 2;

  /**
   * Set true only in handleShowKeyboard and false only in handleDismissKeyboard, both of which run
   * on the main looper; it stops the windows from being added or removed twice.
   */
  private boolean isShowing = false;

  /**
   * Created at the first preview and then reused; it stays a child of previewPlacerView and is
   * only shown or hidden.
   */
  private KeyPreview preview;
  /**
   * Empty view that hideKeyPreview removes and re-adds to previewPlacerView.
   */
  private View temp;

  /**
   * Every use is guarded by sipParams.isEncrypt() or by a null check.
   */
  private SipCryptor sipCryptor;

  /**
   * Model shown by keyboardView; every switch sets it and then calls initKeyboardView, so the view
   * and the model stay paired.
   */
  private KeyboardModel currentKeyboard;

  /**
   * Count of characters accepted since the last clear; onCharsPressed keeps it at or below
   * sipParams.getMaxLength(), and deleteChar never takes it below zero.
   */
  private int currentLength = 0;

  /**
   * Lazily built layout caches, null until their getters first run; once built, a model is kept,
   * so its size and animation flag come from the first build.
   */
  private KeyboardModel CompleteKeyboard1Letter = null;
  private KeyboardModel CompleteKeyboard1Symbol = null;
  private KeyboardModel CompleteKeyboard1Number = null;
  private KeyboardModel CompleteKeyboard2Letter = null;
  private KeyboardModel CompleteKeyboard2Symbol = null;
  private KeyboardModel CompleteKeyboard2Number = null;
  private KeyboardModel NUMBERKeyboard = null;

  /**
   * The order matters: currentKeyboard must be chosen before initKeyboardView dereferences it, and
   * the cryptor must exist before updateKeyboardProperties passes the algorithm, random and regex
   * to it.
   */
  public SipKeyboard(Context context, SipKeyboardListener sipKeyboardListener, int width,
      int height, SipParams params) {
    this.context = context;
    this.keyboardWidth = width;
    this.keyboardHeight = height;
    this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    this.keyboardLP = getKeyboardLayoutParams();
    this.keyboardView = new MainKeyboardView(context);
    this.sipParams = params;
    this.sipKeyboardListener = sipKeyboardListener;

    // Only the model for the starting type is built here; the others are built by
    // refreshAllKeyBoard or when first switched to.
    FinalKeyboardType type = params.getFinalKeyboardType();

    switch (type) {
      case COMPLETE_KEYBOARD1_LETTER:
        currentKeyboard = getCompleteKeyboard1Letter();
        break;
      case COMPLETE_KEYBOARD1_SYMBOL:
        currentKeyboard = getCompleteKeyboard1Symbol();
        break;
      case COMPLETE_KEYBOARD1_NUMBER:
        currentKeyboard = getCompleteKeyboard1Number();
        break;
      case COMPLETE_KEYBOARD2_LETTER:
        currentKeyboard = getCompleteKeyboard2Letter();
        break;
      case COMPLETE_KEYBOARD2_SYMBOL:
        currentKeyboard = getCompleteKeyboard2Symbol();
        break;
      case COMPLETE_KEYBOARD2_NUMBER:
        currentKeyboard = getCompleteKeyboard2Number();
        break;
      case NUMBER_KEYBOARD:
        currentKeyboard = getNUMBERKeyboard();
        break;
      default:
        break;
    }

    initKeyboardView();

    // Posting to the main looper keeps all window changes on the UI thread, whatever thread later
    // calls showKeyboard or dismissKeyboard.
    this.handler = new SipKeyboardHandler(this, Looper.getMainLooper());
    this.previewPlacerView = new RelativeLayout(context);
    this.previewPlacerViewLP = getPreviewPlacerViewLayoutParams();

    try {
      // Creating the cryptor here means setEncryptState in updateKeyboardProperties finds it
      // non-null and keeps it.
      if (params.isEncrypt()) {
        sipCryptor = SipCryptor.createInstance(context);
      }
      updateKeyboardProperties();



    } catch (CodeException e) {
      // A CodeException from creation or property setup is only logged; the object is still
      // constructed, and any setters after the failing one are left unapplied.
      MLog.traceError(e.getLocalizedMessage());
    }

  }

  /**
   * Reads the model's own type, which tracks changes made with the switch keys as well as with
   * setKeyboardType.
   */
  public FinalKeyboardType getKeybardType() {
    return currentKeyboard.getFinalKeyboardType();
  }

  /**
   * setEncryptState runs first, so the cryptor setters that follow see a cryptor exactly when
   * encryption is on. The font and title setters return at once unless the current keyboard is one
   * of the COMPLETE_KEYBOARD2 layouts, and they skip sizes of zero or less.
   */
  public void updateKeyboardProperties() throws CodeException {

    this.setEncryptState(sipParams.isEncrypt());

    this.setShowKeyAnimation(this.sipParams.isWithKeyAnimation());

    this.setKeyAlgType(sipParams.getCipherType());

    this.setServerRandom(sipParams.getServerRandom());

    this.setMatchRegex(sipParams.getMatchRegex());

    this.setSpaceKeyIcon(sipParams.getImageDataFromBase64());

    this.setSymbolSwitchKeyAttribute(sipParams.getSwitchSymbolFontSize());


    this.setLetterSwitchKeyAttribute(sipParams.getSwitchLetterFontSize());

    this.setNumberSwitchKeyAttribute(sipParams.getSwitchNumberFontSize());

    this.setDoneKeyAttribute(sipParams.getDoneKeyFontSize());

    this.setTitleAttribute(sipParams.getTitleFontSize(), sipParams.getTitleContent());

    this.setNormalKeyAttribute(SIPSubKeyboardType.SUB_KEYBOARD_TYPE_SYMBOL,
        sipParams.getSymbolKeyboardFontSize());

    this.setNormalKeyAttribute(SIPSubKeyboardType.SUB_KEYBOARD_TYPE_LETTER,
        sipParams.getLetterKeyboardFontSize());

    this.setNormalKeyAttribute(SIPSubKeyboardType.SUB_KEYBOARD_TYPE_NUMBER,
        sipParams.getNumberKeyboardFontSize());
  }

  /**
   * Docks the keyboard window at the bottom, at full width and content height.
   */
  private WindowManager.LayoutParams getKeyboardLayoutParams() {
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.gravity = Gravity.BOTTOM;
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
    // FLAG_NOT_FOCUSABLE keeps input focus in the host window. FLAG_NOT_TOUCH_MODAL passes touches
    // outside this window to the windows behind, and FLAG_WATCH_OUTSIDE_TOUCH still reports such
    // touches as an outside event. FLAG_SECURE keeps the window's content out of screenshots and
    // non-secure displays.
    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE//
        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL//
        | WindowManager.LayoutParams.FLAG_SECURE//
        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH//
        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
    params.format = PixelFormat.RGBA_8888;
    return params;
  }

  /**
   * Full-screen so a preview can be placed anywhere above the keyboard; FLAG_NOT_TOUCHABLE lets
   * every touch pass to the keyboard window below, and the transparent format leaves only the
   * preview visible.
   */
  private WindowManager.LayoutParams getPreviewPlacerViewLayoutParams() {
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.gravity = Gravity.BOTTOM;
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.MATCH_PARENT;
    params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE//
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE//
        | WindowManager.LayoutParams.FLAG_SECURE//
        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
    params.format = PixelFormat.TRANSPARENT;
    return params;
  }

  /**
   * Binds currentKeyboard to the view and resets the case to default, so every layout switch also
   * drops caps. The animation and done-key flags are reapplied because a cached model may have
   * been built or last set with other values.
   */
  private void initKeyboardView() {

    keyboardView.setBackgroundColor(KeyboardParameters.KEYBOARD_BACKGROUND_COLOR);
    keyboardView.setKeyboard(currentKeyboard);
    keyboardView.toDefaultCase();
    currentKeyboard.setKeyWithAnimation(sipParams.isWithKeyAnimation());
    currentKeyboard.setDoneKeyDisplay(sipParams.isDoneKeyDisplay());
  }

  /**
   * getLocationOnScreen fills in the view's screen x and y, which showKeyPreview needs to convert
   * key coordinates into the overlay window.
   */
  @Override
  public void onKeyPressed(Key key, final boolean isUpperCase) {

    int[] mainKeyboardViewLoc = new int[2];

    keyboardView.getLocationOnScreen(mainKeyboardViewLoc);

    if (checkisSupportShowKeyPreview(key)) {
      // 显示预览
      showKeyPreview(key, mainKeyboardViewLoc);
    }
    // 键盘点击声音控制
    if (sipParams.isHasKeyClickedSound()) {
      voicePressKey();
    }

  }

  /**
   * Hides any preview when the finger lifts; onKeyUp hides it again after handling the key.
   */
  @Override
  public void onKeyReleased(Key key) {
    hideKeyPreview();

  }

  /**
   * Dismisses only when sipParams allows outside dismissal and the keyboard is showing.
   */
  @Override
  public void onTouchOutside() {
    // 键盘外部隐藏键盘
    if (sipParams.isOutsideDisappear() && isShowing) {
      dismissKeyboard();
    }

  }

  /**
   * Only the two delete codes act on long press; each call removes one character, so repeated
   * long-press callbacks from the view delete repeatedly.
   */
  @Override
  public void onLongPress(Key key) {

    // delete keys
    if (key.getCode() == Constants.CODE_DELETE || key.getCode() == Constants.CODE_DIGITAL_DELETE) {
      onDeleKeyPressed();

      // 音效
      if (sipParams.isHasKeyClickedSound()) {
        voicePressKey();
      }
    }
  }

  /**
   * 统一处理键盘按键点击
   * 
   * @param key 键盘按键
   */
  @Override
  public void onKeyUp(Key key, final boolean isUpperCase) {
    // Codes -15 through -1 are function keys handled case by case below; any other code, including
    // zero and positive ones, is treated as a character key. Each switch handler checks the
    // current layout itself, so a key from the wrong family changes nothing.
    switch (key.getCode()) {

      case Constants.CODE_CAPSLOCK2:
        onCapsLockPressed2(isUpperCase);
        break;

      case Constants.CODE_BACK2:

        // Falls through so that onSwitchKeyPressed also runs; that method acts only when the
        // current keyboard is COMPLETE_KEYBOARD1_LETTER.
        onBackKeyPressed2();

        // falls through
      case Constants.CODE_SWITCH_ALPHA_SYMBOL:

        onSwitchKeyPressed();

        break;

      case Constants.CODE_1232:

        onDigitalSwitchPressed2();

        break;

      case Constants.CODE_SWITCH_ALPHA_SYMBOL2:

        onSwitchKeyPressed2();

        break;

      case Constants.CODE_ENTER:

        onFinishKeyPressed();

        break;

      case Constants.CODE_123:

        onDigitalSwitchPressed();

        break;

      case Constants.CODE_BACK:

        onBackKeyPressed();

        break;

      case Constants.CODE_DELETE:

      case Constants.CODE_DIGITAL_DELETE:

        onDeleKeyPressed();

        break;

      case Constants.CODE_CAPSLOCK:

        onCapsLockPressed(isUpperCase);

        break;

      // Code -1 does nothing and produces no character.
      case Constants.CODE_PANDA:
        break;
      default:
        // Process character keys...

        try {
          // A CodeException from the cryptor is logged and the key press is dropped; currentLength
          // is incremented only after the cryptor calls succeed.
          onCharsPressed(key, isUpperCase);
        } catch (CodeException e) {
          MLog.traceError(
              "error in SipKeyboard.onCharsPressed(): CodeException:" + e.getCode()
                  + e.getMessage());
        }

        break;

    }

    // Runs after every key, so a preview never outlives the key-up.
    hideKeyPreview();

  }

  /**
   * The top view acts like the finish key: it dismisses the keyboard and notifies the listener.
   */
  @Override
  public void onTopViewUp() {
    onFinishKeyPressed();
  }

  public boolean isShowing() {
    return isShowing;
  }

  /**
   * Always posts, even on the main thread, so the show runs after the current callback returns;
   * handleShowKeyboard ignores it when the keyboard is already showing.
   */
  private void showCurrentKeyboard() {
    handler.obtainMessage(MESSAGE_SHOW_KEYBOARD).sendToTarget();
  }

  /**
   * Returns early when already showing, so the reshuffle in refreshAllKeyBoard happens once per
   * appearance, before the windows are added. On the main thread the show is immediate; otherwise
   * it is posted.
   */
  public void showKeyboard() {
    if (isShowing()) {
      return;
    }
    refreshAllKeyBoard();
    if (Looper.myLooper() == Looper.getMainLooper()) {
      handleShowKeyboard();
    } else {
      handler.obtainMessage(MESSAGE_SHOW_KEYBOARD).sendToTarget();
    }

  }

  /**
   * There is no isShowing check here; handleDismissKeyboard does that check on the main thread, so
   * repeated calls remove the windows only once.
   */
  public void dismissKeyboard() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      handleDismissKeyboard();
    } else {
      handler.obtainMessage(MESSAGE_HIDE_KEYBOARD).sendToTarget();
    }
  }

  /**
   * Removes a still-attached view before adding it again, because WindowManager.addView throws for
   * a view that is already attached. The placer window is added after the keyboard window, so it
   * stacks above it and previews draw over the keys.
   */
  private void handleShowKeyboard() {

    if (isShowing()) {
      return;
    }

    isShowing = true;

    if (this.keyboardView != null) {
      if (this.keyboardView.getParent() != null) {
        windowManager.removeViewImmediate(this.keyboardView);
      }
      this.keyboardView.addListener(this);
      windowManager.addView(this.keyboardView, this.keyboardLP);
    }

    if (this.previewPlacerView != null) {
      if (this.previewPlacerView.getParent() != null) {
        windowManager.removeViewImmediate(this.previewPlacerView);
      }
      windowManager.addView(this.previewPlacerView, this.previewPlacerViewLP);
    }

    // The listener is told only after both windows have been added.
    sipKeyboardListener.onKeyboardShown();
  }


  /**
   * Previews are off for the number keyboard, the type-1 number layout and every type-2 layout,
   * when key animation is off, and whenever the screen is wider than it is tall. Otherwise a key
   * qualifies when its code lies outside -15 to -1: code 0 or -16 gets a preview, code -5 does
   * not.
   */
  private boolean checkisSupportShowKeyPreview(Key key) {

    if (currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.NUMBER_KEYBOARD
        || currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD1_NUMBER
        || currentKeyboard.isCompleteKeyboard2() || !sipParams.isWithKeyAnimation()
        || DisplayUtils.getScreenWidth(context) > DisplayUtils.getScreenHeight(context)) {
      return false;
    }
    return (key.getCode() > -1 || key.getCode() < -15);
  }

  private void handleDismissKeyboard() {
    if (!isShowing()) {
      return;
    }
    isShowing = false;

    if (this.keyboardView != null && this.keyboardView.getParent() != null) {
      this.keyboardView.removeListener(this);
      windowManager.removeViewImmediate(this.keyboardView);
    }

    if (this.previewPlacerView != null && this.previewPlacerView.getParent() != null) {
      windowManager.removeViewImmediate(this.previewPlacerView);
    }

    sipKeyboardListener.onKeyboardDismiss();
  }

  /**
   * Positions the preview inside previewPlacerView using top and left margins. loc is
   * keyboardView's screen position and viewLocation is the overlay's, so subtracting one from the
   * other maps key coordinates into overlay coordinates.
   */
  private void showKeyPreview(Key key, int[] loc) {

    int[] viewLocation = new int[2];
    previewPlacerView.getLocationOnScreen(viewLocation);

    if (preview == null) {
      preview = new KeyPreview(context, key, keyboardWidth, keyboardView.isUpperCase());
    }
    if (!preview.isShown()) {
      preview.setVisibility(View.VISIBLE);
    }
    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    // Measuring with UNSPECIFIED specs gives the preview its natural size before the margins are
    // computed.
    final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    final int heightSpec = widthSpec;
    preview.measure(widthSpec, heightSpec);

    // Near the right edge the preview is pinned to the keyboard's right side. With keyboardWidth
    // 1080, loc[0] 0, key x 1000, preview width 120 and gap 10, 1000+120 exceeds 1080, so
    // leftMargin is 1080-120-5 = 955.
    if (loc[0] + key.getX() + preview.getMeasuredWidth() > keyboardWidth) {
      relativeParams.leftMargin = keyboardWidth - preview.getMeasuredWidth() - key.getHorizontalGap()
          / 2;
    } else {
      // A key touching the left edge keeps its own x; otherwise the preview is centred on the key.
      // With x 200, key width 100 and preview width 120, the margin is 200+50-60 = 190.
      if (key.getRect().left == 0) {
        relativeParams.leftMargin = (int) key.getX();
      } else {
        relativeParams.leftMargin =
            (int) (key.getX() + key.getWidth() / 2F - preview.getMeasuredWidth() / 2);
      }
    }

    // Aligns the preview's bottom with the key's bottom. With loc[1] 1500, key y 100, key height
    // 150, overlay top 0 and preview height 300, the top margin is 1450, so the preview rises
    // above the key.
    relativeParams.topMargin =
        (int) (loc[1] + key.getY() + key.getHeight() - viewLocation[1] - preview
            .getMeasuredHeight());

    relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    preview.setLayoutParams(relativeParams);
    // setKey updates the label to the current case before layout; the preview is added only once,
    // and later shows just request a layout.
    preview.setKey(key, keyboardView.isUpperCase());
    if (previewPlacerView.getChildCount() > 0) {
      previewPlacerView.requestLayout();
    } else {
      previewPlacerView.addView(preview);
    }
  }

  /**
   * Hides the preview rather than removing it, so it can be reused. The blank temp view is removed
   * and re-added so the overlay's child list changes and the overlay is laid out again with the
   * hidden preview.
   */
  private void hideKeyPreview() {
    if (preview != null) {
      preview.setVisibility(View.GONE);
      if (temp == null) {
        temp = new View(context);
      }
      previewPlacerView.removeView(temp);
      previewPlacerView.addView(temp);
    }
  }

  /**
   * Plays the standard key click through AudioManager at volume 0.3.
   */
  private void voicePressKey() {

    AudioManager audioManager =
        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.3F);

  }

  /**
   * Only the COMPLETE_KEYBOARD1_LETTER layout toggles case; isUpperCase is the view's state at the
   * press, so the new case is its opposite.
   */
  private void onCapsLockPressed(final boolean isUpperCase) {

    if (currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD1_LETTER) {
      if (isUpperCase) {
        keyboardView.toLowerCase();
      } else {
        keyboardView.toUpperCase();
      }
    }
  }

  /**
   * Same toggle for the COMPLETE_KEYBOARD2_LETTER layout, reached through code -14.
   */
  private void onCapsLockPressed2(final boolean isUpperCase) {

    if (currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER) {
      if (isUpperCase) {
        keyboardView.toLowerCase();
      } else {
        keyboardView.toUpperCase();
      }
    }
  }

  /**
   * When called off the main thread the dismiss is posted, so afterClickDown can run before the
   * windows are removed.
   */
  private void onFinishKeyPressed() {
    /** hide the keyboard */
    dismissKeyboard();
    /** notify the owner */
    sipKeyboardListener.afterClickDown();
  }

  /**
   * Switches from type-1 letters to symbols only; from any other layout this key does nothing.
   */
  private void onSwitchKeyPressed() {

    if (currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD1_LETTER) {
      setKeyboardType(FinalKeyboardType.COMPLETE_KEYBOARD1_SYMBOL);
      initKeyboardView();
      showCurrentKeyboard();

    }

  }

  /**
   * Switches the type-2 letter or number layout to symbols.
   */
  private void onSwitchKeyPressed2() {

    if (currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER
        || currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD2_NUMBER) {
      setKeyboardType(FinalKeyboardType.COMPLETE_KEYBOARD2_SYMBOL);
      initKeyboardView();
      showCurrentKeyboard();
    }
  }

  /**
   * Returns the type-1 symbol or number layout to letters.
   */
  private void onBackKeyPressed() {

    if (currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD1_SYMBOL
        || currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD1_NUMBER) {
      setKeyboardType(FinalKeyboardType.COMPLETE_KEYBOARD1_LETTER);
      initKeyboardView();
      showCurrentKeyboard();
    }

  }

  /**
   * Returns the type-2 symbol or number layout to letters.
   */
  private void onBackKeyPressed2() {

    if (currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD2_SYMBOL
        || currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD2_NUMBER) {
      setKeyboardType(FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER);
      initKeyboardView();
      showCurrentKeyboard();
    }

  }

  /**
   * Switches the type-1 symbol or letter layout to numbers.
   */
  private void onDigitalSwitchPressed() {


    if (currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD1_SYMBOL
        || currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD1_LETTER) {
      setKeyboardType(FinalKeyboardType.COMPLETE_KEYBOARD1_NUMBER);
      initKeyboardView();
      showCurrentKeyboard();
    }
  }

  /**
   * Switches the type-2 symbol or letter layout to numbers.
   */
  private void onDigitalSwitchPressed2() {

    if (currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD2_SYMBOL
        || currentKeyboard.getFinalKeyboardType() == FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER) {
      setKeyboardType(FinalKeyboardType.COMPLETE_KEYBOARD2_NUMBER);
      initKeyboardView();
      showCurrentKeyboard();
    }
  }

  /**
   * Cryptor errors are only logged; deleteChar throws before decrementing, so a failed delete
   * leaves currentLength unchanged.
   */
  private void onDeleKeyPressed() {

    try {
      deleteChar();
    } catch (CodeException e) {
      MLog.traceError(
          "error in SipKeyboard.onDeleKeyPressed(): CodeException:" + e.getCode() + e.getMessage());
    }
  }

  /**
   * The label is cased according to the view's state, then checked against the max length and the
   * input regex; rejected keys are silently dropped. For example, with max length 6 and
   * currentLength 6 nothing is inserted, and with an input regex of [0-9] the label "a" is
   * dropped.
   */
  private void onCharsPressed(final Key key, final boolean isUpperCase) throws CodeException {

    String keyLabel = key.getLabel();
    keyLabel = isUpperCase ? keyLabel.toUpperCase() : keyLabel.toLowerCase();
    if (currentLength < sipParams.getMaxLength()) {
      if (matchInputRegex(keyLabel)) {
        if (sipParams.isEncrypt()) {
          // With encryption on, the cryptor stores only the mapped value; the listener still
          // receives the plain label.
          int mappedKey = sipCryptor.getMappedValue(keyLabel);
          sipCryptor.insertMappedValue(mappedKey);
        }
        currentLength++;
        sipKeyboardListener.onInsertCharacters(keyLabel);
      }
    }
  }

  /**
   * Null or empty data leaves the icon unchanged. Otherwise the icon is set on the type-1 letter
   * model, which is built if needed, and the key with code -9 in the current model is redrawn.
   */
  public void setSpaceKeyIcon(String imageData) {

    if (imageData != null && !imageData.equals("")) {
      getCompleteKeyboard1Letter().setSpaceKeyIcon(imageData);
      // space key
      keyboardView.invalidateKey(currentKeyboard.getKey(Constants.CODE_SPACE));
    }

  }


  /**
   * Does nothing when encryption is off. The cryptor checks this regex against the whole input,
   * unlike the per-key input regex used in matchInputRegex.
   */
  public void setMatchRegex(String matchRegex) throws CodeException {

    if (!sipParams.isEncrypt()) {
      return;
    }

    sipCryptor.setMatchReg(matchRegex);
  }

  /**
   * Returns null whenever sipParams says encryption is off, even if the cryptor field is still
   * set.
   */
  public SipCryptor getSipCryptor() {
    if (!sipParams.isEncrypt()) {
      return null;
    }
    return this.sipCryptor;
  }


  /**
   * Null is turned into an empty string before it reaches the cryptor.
   */
  public void setServerRandom(String serverRandom) throws CodeException {

    if (sipParams.isEncrypt()) {
      sipCryptor.setServerRandom(StringUtils.nullToEmpty(serverRandom));
    }
  }


  /**
   * Resets the count without notifying the listener, so the owner must clear its own display.
   */
  public void clear() throws CodeException {

    if (sipParams.isEncrypt()) {
      sipCryptor.clearAllCharacters();
    }

    currentLength = 0;
  }

  /**
   * At zero length this is a no-op with no callback; otherwise the cryptor and the count shrink
   * together, and the listener is told that one character was removed.
   */
  public void deleteChar() throws CodeException {

    if (this.currentLength > 0) {

      if (sipParams.isEncrypt()) {
        sipCryptor.deleteCharacter();
      }

      currentLength--;

      sipKeyboardListener.onLastCharacterDeleted();
    }

  }

  /**
   * Returns null when encryption is off, and throws a CodeException when fewer than getMinLength()
   * characters were entered, for example 3 entered against a minimum of 6.
   */
  public SipResult getEncryptData() throws CodeException {

    if (!sipParams.isEncrypt()) {
      return null;
    }

    if (sipParams.getMinLength() > currentLength) {
      throw new CodeException(-1342111737,
          "input is shorter than minLength");
    }
    SipResult result = new SipResult();

    // The encrypted input is produced in the output format chosen by sipParams, and the client
    // random is returned alongside it, also encrypted.
    result.setEncryptInput(sipCryptor.getEncryptedValue(sipParams.getOutputValueType()));
    result.setEncryptRandomNum(sipCryptor.getEncryptedClientRandom());
    return result;
  }

  /**
   * Treats a missing regex or disabled encryption as a match; otherwise the cryptor checks the
   * stored characters against the whole-input regex.
   */
  public boolean isInputMatchedRegex() throws CodeException {

    if (sipParams.getMatchRegex() == null) {
      return true;
    }

    if (!sipParams.isEncrypt()) {
      return true;
    }

    return sipCryptor.checkCharactersMatchReg(sipParams.getMatchRegex());

  }

  /**
   * Compare two SipKeyboard's input content.
   */
  public boolean inputEqualsWith(SipKeyboard anotherSipKeyboard) throws CodeException {

    // Returns false when this keyboard is unencrypted. The comparison runs between the two
    // cryptors, using the other keyboard's getSipCryptor, which returns null when that keyboard is
    // unencrypted.
    if (!sipParams.isEncrypt()) {
      return false;
    }

    return sipCryptor.checkInputValueMatch(anotherSipKeyboard.getSipCryptor());
  }

  /**
   * On true, creates the cryptor if it is absent; on false, destroys it and drops it. Any
   * Throwable is logged. Other methods decide by sipParams.isEncrypt(), not by this field, so the
   * two must be kept in step.
   */
  public void setEncryptState(boolean encryptState) {
    try {
      if (encryptState) {
        if (sipCryptor == null) {
          sipCryptor = SipCryptor.createInstance(context);
        }
      } else {
        if (sipCryptor != null) {
          sipCryptor.destroy();
          sipCryptor = null;
        }
      }
    } catch (Throwable e) {
      MLog.traceError(e.getLocalizedMessage());
    }
  }

  /**
   * Applies only to the current model; initKeyboardView later reapplies sipParams' value whenever
   * a model is bound.
   */
  public void setShowKeyAnimation(boolean withKeyAnimation) {

    currentKeyboard.setKeyWithAnimation(withKeyAnimation);

  }

  /**
   * Also applies only to the current model; initKeyboardView reapplies sipParams' value on the
   * next switch.
   */
  public void setDoneKeyDisplay(boolean doneKeyDisplay) {

    currentKeyboard.setDoneKeyDisplay(doneKeyDisplay);

  }

  /**
   * Returns the view's laid-out height, which is zero until the keyboard window has been laid out.
   */
  public int getHeight() {
    return keyboardView.getHeight();
  }


  /**
   * The number keyboard is bound when toType is NUMBER_KEYBOARD, and the type-1 letter keyboard
   * otherwise; nothing changes when toType equals fromType.
   */
  public void setKeyboardType(FinalKeyboardType toType, FinalKeyboardType fromType) {

    if (toType == fromType) {
      return;
    }

    if (toType == FinalKeyboardType.NUMBER_KEYBOARD) {
      currentKeyboard = getNUMBERKeyboard();
    } else {
      currentKeyboard = getCompleteKeyboard1Letter();

    }

    initKeyboardView();

  }

  /**
   * Null is ignored. Otherwise the type is also written into sipParams, so refreshAllKeyBoard and
   * later reads see it, and the matching cached model is bound to the view.
   */
  public void setKeyboardType(FinalKeyboardType toType) {

    if (toType == null) {
      return;
    }

    sipParams.setFinalKeyboardType(toType);

    switch (toType) {

      case COMPLETE_KEYBOARD1_LETTER:
        currentKeyboard = getCompleteKeyboard1Letter();
        break;
      case COMPLETE_KEYBOARD1_SYMBOL:
        currentKeyboard = getCompleteKeyboard1Symbol();
        break;
      case COMPLETE_KEYBOARD1_NUMBER:
        currentKeyboard = getCompleteKeyboard1Number();
        break;
      case COMPLETE_KEYBOARD2_LETTER:
        currentKeyboard = getCompleteKeyboard2Letter();
        break;
      case COMPLETE_KEYBOARD2_SYMBOL:
        currentKeyboard = getCompleteKeyboard2Symbol();
        break;
      case COMPLETE_KEYBOARD2_NUMBER:
        currentKeyboard = getCompleteKeyboard2Number();
        break;
      case NUMBER_KEYBOARD:
        currentKeyboard = getNUMBERKeyboard();
        break;
      default:
        break;
    }


    initKeyboardView();


  }

  /**
   * Reaches the cryptor only when one exists; with no cryptor the value is dropped.
   */
  public void setKeyAlgType(int cipherType) {
    if (sipCryptor != null) {
      sipCryptor.setKeyAlgType(cipherType);
    }
  }

  /**
   * Saves the character count, the cryptor as a Parcelable (null when there is none) and the case;
   * the chosen layout is not stored.
   */
  public void onSaveInstanceState(Bundle bundle) {
    bundle.putInt("currentlength", currentLength);
    bundle.putParcelable("SipCryptor", sipCryptor);
    bundle.putBoolean("isUpper", keyboardView.isUpperCase());
  }

  /**
   * Restores the same three values; the cryptor restored here replaces any cryptor created in the
   * constructor.
   */
  public void onRestoreInstanceState(Bundle bundle) {

    currentLength = bundle.getInt("currentlength");
    sipCryptor = bundle.getParcelable("SipCryptor");
    boolean isUpper = bundle.getBoolean("isUpper");
    if (isUpper) {
      keyboardView.toUpperCase();
    } else {
      keyboardView.toLowerCase();
    }

  }

  /**
   * Classifies by the model's own type, which refreshAllKeyBoard uses to pick the family to
   * reshuffle.
   */
  private boolean isCompleteKeyboard1() {

    FinalKeyboardType finalKeyboard = currentKeyboard.getFinalKeyboardType();

    return finalKeyboard == FinalKeyboardType.COMPLETE_KEYBOARD1_LETTER
        || finalKeyboard == FinalKeyboardType.COMPLETE_KEYBOARD1_SYMBOL
        || finalKeyboard == FinalKeyboardType.COMPLETE_KEYBOARD1_NUMBER;
  }

  /**
   * Public check that gates all of the type-2 attribute setters below.
   */
  public boolean isCompleteKeyboard2() {

    FinalKeyboardType finalKeyboardType = currentKeyboard.getFinalKeyboardType();

    return finalKeyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER
        || finalKeyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_SYMBOL
        || finalKeyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_NUMBER;
  }


  /**
   * Sizes of zero or less are ignored; the size is applied to the type-2 letter and number models,
   * which are built if needed.
   */
  public void setSymbolSwitchKeyAttribute(int fontSize) {

    if (fontSize <= 0) {
      return;
    }

    if (!isCompleteKeyboard2()) {
      return;
    }

    getCompleteKeyboard2Letter().setSymbolSwitchKeyAttribute(fontSize);
    getCompleteKeyboard2Number().setSymbolSwitchKeyAttribute(fontSize);
  }

  /**
   * Applied to the type-2 symbol and number models.
   */
  public void setLetterSwitchKeyAttribute(int fontSize) {

    if (fontSize <= 0) {
      return;
    }

    if (!isCompleteKeyboard2()) {
      return;
    }
    getCompleteKeyboard2Symbol().setLetterSwitchKeyAttribute(fontSize);
    getCompleteKeyboard2Number().setLetterSwitchKeyAttribute(fontSize);
  }

  /**
   * Applied to the type-2 letter and symbol models.
   */
  public void setNumberSwitchKeyAttribute(int fontSize) {

    if (fontSize <= 0) {
      return;
    }

    if (!isCompleteKeyboard2()) {
      return;
    }

    getCompleteKeyboard2Letter().setNumberSwitchKeyAttribute(fontSize);
    getCompleteKeyboard2Symbol().setNumberSwitchKeyAttribute(fontSize);
  }


  /**
   * Returns early only when there is neither a positive size nor any content, so either one alone
   * is passed on to all three type-2 models.
   */
  public void setTitleAttribute(int fontSize, String content) {

    if (fontSize <= 0 && content == null) {
      return;
    }

    if (!isCompleteKeyboard2()) {
      return;
    }

    getCompleteKeyboard2Letter().setTitleAttribute(fontSize, content);
    getCompleteKeyboard2Symbol().setTitleAttribute(fontSize, content);
    getCompleteKeyboard2Number().setTitleAttribute(fontSize, content);
  }

  /**
   * Applied to all three type-2 models.
   */
  public void setDoneKeyAttribute(int fontSize) {

    if (fontSize <= 0) {
      return;
    }

    if (!isCompleteKeyboard2()) {
      return;
    }

    getCompleteKeyboard2Letter().setDoneKeyAttribute(fontSize);
    getCompleteKeyboard2Symbol().setDoneKeyAttribute(fontSize);
    getCompleteKeyboard2Number().setDoneKeyAttribute(fontSize);
  }


  /**
   * Picks the one type-2 model that matches subKeyboardType and sets its normal key text size.
   */
  public void setNormalKeyAttribute(SIPSubKeyboardType subKeyboardType, int fontSize) {

    if (fontSize <= 0) {
      return;
    }

    if (!isCompleteKeyboard2()) {
      return;
    }

    KeyboardModel kModel = null;

    if (subKeyboardType == SIPSubKeyboardType.SUB_KEYBOARD_TYPE_LETTER) {
      kModel = getCompleteKeyboard2Letter();

    } else if (subKeyboardType == SIPSubKeyboardType.SUB_KEYBOARD_TYPE_SYMBOL) {
      kModel = getCompleteKeyboard2Symbol();

    } else if (subKeyboardType == SIPSubKeyboardType.SUB_KEYBOARD_TYPE_NUMBER) {
      kModel = getCompleteKeyboard2Number();

    }

    kModel.setNormalKeyTextSize(fontSize);
  }

  /**
   * Pattern.matches requires the whole label to match. A null regex accepts every key, and a
   * malformed one rejects every key after logging the error.
   */
  private boolean matchInputRegex(String key) {
    String regex = sipParams.getInputRegex();
    if (regex != null) {
      try {
        if (!Pattern.matches(regex, key)) {
          return false;
        }
      } catch (PatternSyntaxException e) {
        MLog.traceError("[SipEditText:onInsertCharacters]" + "PatternSyntaxException: "
            + e.getMessage());
        return false;
      }
    }
    return true;
  }

  /**
   * Each of these getters builds its model once, from KeyboardLayout at keyboardWidth and
   * keyboardHeight, and returns the cached model afterwards.
   */
  private KeyboardModel getCompleteKeyboard1Letter() {

    if (CompleteKeyboard1Letter == null) {
      CompleteKeyboard1Letter =
          new KeyboardModel(
              FinalKeyboardType.COMPLETE_KEYBOARD1_LETTER,
              keyboardWidth,
              keyboardHeight,
              sipParams.isWithKeyAnimation(),
              new KeyboardKeysFactory(KeyboardLayout.newCompleteKeyboard1Letter(keyboardWidth,
                  keyboardHeight)));
    }

    return CompleteKeyboard1Letter;

  }

  private KeyboardModel getCompleteKeyboard1Symbol() {

    if (CompleteKeyboard1Symbol == null) {
      CompleteKeyboard1Symbol =
          new KeyboardModel(FinalKeyboardType.COMPLETE_KEYBOARD1_SYMBOL,
              keyboardWidth,
              keyboardHeight,
              sipParams.isWithKeyAnimation(),
              new KeyboardKeysFactory(KeyboardLayout.newCompleteKeyboard1Symbol(keyboardWidth,
                  keyboardHeight)));

    }

    return CompleteKeyboard1Symbol;

  }

  private KeyboardModel getCompleteKeyboard1Number() {

    if (CompleteKeyboard1Number == null) {
      CompleteKeyboard1Number =
          new KeyboardModel(FinalKeyboardType.COMPLETE_KEYBOARD1_NUMBER, keyboardWidth,
              keyboardHeight, sipParams.isWithKeyAnimation(),
              new KeyboardKeysFactory(KeyboardLayout.newCompleteKeyboard1Number(keyboardWidth,
                  keyboardHeight)));

    }

    return CompleteKeyboard1Number;

  }

  private KeyboardModel getCompleteKeyboard2Letter() {
    if (CompleteKeyboard2Letter == null) {
      CompleteKeyboard2Letter =
          new KeyboardModel(FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER, keyboardWidth,
              keyboardHeight, sipParams.isWithKeyAnimation(),
              new KeyboardKeysFactory(KeyboardLayout.newCompleteKeyboard2Letter(keyboardWidth,
                  keyboardHeight)));
    }

    return CompleteKeyboard2Letter;
  }

  private KeyboardModel getCompleteKeyboard2Symbol() {
    if (CompleteKeyboard2Symbol == null) {
      CompleteKeyboard2Symbol =
          new KeyboardModel(FinalKeyboardType.COMPLETE_KEYBOARD2_SYMBOL, keyboardWidth,
              keyboardHeight, sipParams.isWithKeyAnimation(),
              new KeyboardKeysFactory(KeyboardLayout.newCompleteKeyboard2Symbol(keyboardWidth,
                  keyboardHeight)));

    }

    return CompleteKeyboard2Symbol;
  }

  private KeyboardModel getCompleteKeyboard2Number() {
    if (CompleteKeyboard2Number == null) {
      CompleteKeyboard2Number =
          new KeyboardModel(FinalKeyboardType.COMPLETE_KEYBOARD2_NUMBER, keyboardWidth,
              keyboardHeight, sipParams.isWithKeyAnimation(),
              new KeyboardKeysFactory(KeyboardLayout.newCompleteKeyboard2Number(keyboardWidth,
                  keyboardHeight)));

    }

    return CompleteKeyboard2Number;
  }

  /**
   * Same lazy build for the number-only layout.
   */
  private KeyboardModel getNUMBERKeyboard() {

    if (NUMBERKeyboard == null) {
      NUMBERKeyboard =
          new KeyboardModel(FinalKeyboardType.NUMBER_KEYBOARD, keyboardWidth, keyboardHeight,
              sipParams.isWithKeyAnimation(),
              new KeyboardKeysFactory(KeyboardLayout.newNumberKeyboard(keyboardWidth,
                  keyboardHeight)));
    }

    return NUMBERKeyboard;
  }


  /**
   * Builds any missing model of the current family, since the getters store into the fields, then
   * reshuffles all three with sipParams.getNumberDisorder(), so each showing gets fresh key
   * positions. The number keyboard branch is chosen by sipParams' type rather than by the model's
   * type.
   */
  private void refreshAllKeyBoard() {

    if (isCompleteKeyboard1()) {

      if (CompleteKeyboard1Letter == null) {
        getCompleteKeyboard1Letter();
      }
      if (CompleteKeyboard1Symbol == null) {
        getCompleteKeyboard1Symbol();
      }

      if (CompleteKeyboard1Number == null) {
        getCompleteKeyboard1Number();
      }

      // The fields are non-null here because the getters above assign them.
      CompleteKeyboard1Letter.shuffleKeys(sipParams.getNumberDisorder());

      CompleteKeyboard1Symbol.shuffleKeys(sipParams.getNumberDisorder());

      CompleteKeyboard1Number.shuffleKeys(sipParams.getNumberDisorder());


    } else if (isCompleteKeyboard2()) {

      if (CompleteKeyboard2Letter == null) {
        getCompleteKeyboard2Letter();
      }

      if (CompleteKeyboard2Symbol == null) {
        getCompleteKeyboard2Symbol();
      }

      if (CompleteKeyboard2Number == null) {
        getCompleteKeyboard2Number();
      }

      CompleteKeyboard2Letter.shuffleKeys(sipParams.getNumberDisorder());

      CompleteKeyboard2Symbol.shuffleKeys(sipParams.getNumberDisorder());

      CompleteKeyboard2Number.shuffleKeys(sipParams.getNumberDisorder());

    } else if (sipParams.getFinalKeyboardType() == FinalKeyboardType.NUMBER_KEYBOARD) {

      if (NUMBERKeyboard == null) {
        getNUMBERKeyboard();
      }

      NUMBERKeyboard.shuffleKeys(sipParams.getNumberDisorder());

    }


  }

  /**
   * 控制键盘显示和隐藏的Handler
   * 
   */
  private static class SipKeyboardHandler
      extends
      WeakReferenceHandlerGuard<SipKeyboard> {

    /**
     * This constructor leaves the looper choice to WeakReferenceHandlerGuard; SipKeyboard itself
     * only uses the constructor that takes the main looper.
     */
    public SipKeyboardHandler(SipKeyboard sipKeyboard) {
      super(sipKeyboard);
    }

    public SipKeyboardHandler(SipKeyboard sipKeyboard, Looper mainLooper) {
      super(sipKeyboard, mainLooper);
    }

    /**
     * Runs on the looper given at construction, the main looper here; the base class supplies the
     * keyboard as ref, and unknown codes are ignored.
     */
    @Override
    protected void handleMessageWithReference(Message msg, SipKeyboard ref) {

      switch (msg.what) {
        case MESSAGE_SHOW_KEYBOARD:
          ref.handleShowKeyboard();
          break;

        case MESSAGE_HIDE_KEYBOARD:
          ref.handleDismissKeyboard();
          break;
        default:
          break;

      }

    }
  }

}
