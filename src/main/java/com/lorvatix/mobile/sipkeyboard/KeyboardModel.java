/*
 * Builds its key list once from a KeyboardKeysFactory and lays out the title and done areas along
 * the top strip, choosing positions by whether the type is one of the three style-2 types. Later
 * setters find keys by code to change an icon or a text size. The title and done font sizes go
 * into static KeyboardParameters fields that every model shares. shuffleKeys reorders the stored
 * list in place.
 */
package com.lorvatix.mobile.sipkeyboard;

import com.lorvatix.mobile.utils.CollectionUtils;

import java.util.List;

/**
 * 一个键盘(页)的数据: 按键列表, 顶部标题和完成按钮, 以及显示选项.
 * 按键列表的顺序就是KeyUtils按触摸位置算出的索引顺序, 乱序时只交换按键的code和文字.
 */
public class KeyboardModel {

    /**
     * 顶部标题的默认文字
     */
    private static final String LOGO_TEXT = "安全键盘";
    /**
     * 完成按钮的文字
     */
    private static final String DONE_TEXT = "完成";

    /**
     * 键盘占用的宽高(像素)
     */
    final int occupiedWidth;
    final int occupiedHeight;

    /**
     * 是否显示完成按钮
     */
    boolean doneKeyDisplay;

    /**
     * 是否显示按键按下的效果
     */
    boolean keyWithAnimation;

    private final FinalKeyboardType finalKeyboardType;
    private final List<Key> keys;
    private final TopView logo;
    private final TopView hideKeyboardView;

    public KeyboardModel(FinalKeyboardType finalKeyboardType, int width, int height,
            boolean withKeyAnimation, KeyboardKeysFactory keysFactory) {
        this.finalKeyboardType = finalKeyboardType;
        this.occupiedWidth = width;
        this.occupiedHeight = height;
        this.keyWithAnimation = withKeyAnimation;
        // The list the factory returns is stored as is; shuffleKeys and the text-size setters
        // change it directly.
        this.keys = keysFactory.get();

        // 顶部区域的高度与第一行按键的上沿一致
        float topHeight = height * KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_COORDINATES_Y[0];
        if (isCompleteKeyboard2()) {
            // 样式2的文字以x为中心绘制: 标题在切换键与完成按钮之间, 完成按钮在右侧14%的区域
            logo = new TopView(TopView.Type.TEXT, LOGO_TEXT, width * 0.57f, 0, width * 0.5f, topHeight);
            // For a 1080 px wide keyboard the done text is centred at 1004.4 px with a 151.2 px
            // width, covering 928.8 to 1080 px.
            hideKeyboardView = new TopView(TopView.Type.TEXT, DONE_TEXT, width * 0.93f, 0, width * 0.14f,
                    topHeight);
        } else {
            // Other keyboard types use the narrower top layout: a title area 0.4 of the width at
            // 0.3 and a done area 0.1 of the width at 0.9.
            logo = new TopView(TopView.Type.TEXT, LOGO_TEXT, width * 0.3f, 0, width * 0.4f, topHeight);
            hideKeyboardView = new TopView(TopView.Type.TEXT, DONE_TEXT, width * 0.9f, 0, width * 0.1f,
                    topHeight);
        }
    }

    public FinalKeyboardType getFinalKeyboardType() {
        return finalKeyboardType;
    }

    public boolean isCompleteKeyboard2() {
        // The three style-2 page types (letter, symbol, number) share the alternate top layout.
        return finalKeyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER
                || finalKeyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_SYMBOL
                || finalKeyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_NUMBER;
    }

    /**
     * 按索引顺序排列的按键
     */
    public List<Key> getSortedKeys() {
        // Returns the stored list itself, so callers see shuffles and can change it.
        return keys;
    }

    public boolean hasKey(Key key) {
        // Relies on Key.equals through List.contains.
        return keys.contains(key);
    }

    /**
     * 获取code对应的第一个按键, 没有时返回null
     */
    public Key getKey(int code) {
        // Scans in list order, so after a shuffle the first match can be a different key when
        // codes repeat.
        for (Key key : keys) {
            if (key.getCode() == code) {
                return key;
            }
        }
        return null;
    }

    public TopView getLogo() {
        return logo;
    }

    public TopView getHideKeyboardView() {
        return hideKeyboardView;
    }

    public void setKeyWithAnimation(boolean keyWithAnimation) {
        this.keyWithAnimation = keyWithAnimation;
    }

    public void setDoneKeyDisplay(boolean doneKeyDisplay) {
        this.doneKeyDisplay = doneKeyDisplay;
    }

    /**
     * 设置空格键的图标(base64图片数据)
     */
    public void setSpaceKeyIcon(String imageData) {
        // Does nothing when this page has no space key.
        Key space = getKey(Constants.CODE_SPACE);
        if (space != null) {
            space.setNormalIcon(imageData);
        }
    }

    /**
     * 切换到符号键盘的按键文字大小
     */
    public void setSymbolSwitchKeyAttribute(int fontSize) {
        setKeyTextSize(Constants.CODE_SWITCH_ALPHA_SYMBOL2, fontSize);
    }

    /**
     * 切换到字母键盘的按键文字大小
     */
    public void setLetterSwitchKeyAttribute(int fontSize) {
        setKeyTextSize(Constants.CODE_BACK2, fontSize);
    }

    /**
     * 切换到数字键盘的按键文字大小
     */
    public void setNumberSwitchKeyAttribute(int fontSize) {
        setKeyTextSize(Constants.CODE_1232, fontSize);
    }

    /**
     * 标题区域的文字大小和内容; 大小不大于0或内容为null时不改变对应的值
     */
    public void setTitleAttribute(int fontSize, String content) {
        if (fontSize > 0) {
            // Writes a static field, so the new size applies to every keyboard model, not just
            // this one; zero or negative sizes are ignored.
            KeyboardParameters.KEY_TEXT_LOGO2_SIZE = fontSize;
        }
        if (content != null) {
            // Replaces the title text drawn in the logo area.
            logo.setIcon(content);
        }
    }

    /**
     * 完成按钮的文字大小
     */
    public void setDoneKeyAttribute(int fontSize) {
        // Also a static field shared by all models; the size is stored exactly as given.
        KeyboardParameters.KEY_TEXT_ENTER2_SIZE = fontSize;
    }

    /**
     * 字符按键(code不小于0)的文字大小
     */
    public void setNormalKeyTextSize(int fontSize) {
        for (Key key : keys) {
            // Function keys have negative codes and keep their own text sizes.
            if (key.getCode() >= 0) {
                key.setKeyTextSize(fontSize);
            }
        }
    }

    /**
     * 按乱序方式打乱字符按键; 功能键(code小于0)不动
     */
    public void shuffleKeys(DisorderType disorderType) {
        // NONE or null skips both passes and leaves the order unchanged.
        if (disorderType == DisorderType.ONLY_NUMBER || disorderType == DisorderType.ALL) {
            // The predicate returns true for every non-number key, so this pass works on the
            // number keys.
            CollectionUtils.shuffleWithFilter(keys, new CollectionUtils.Predicate<Key>() {
                @Override
                public boolean check(Key item) {
                    return !item.isNumber();
                }
            });
        }
        if (disorderType == DisorderType.ALL) {
            // For ALL, the second pass runs with a predicate that is true for function and number
            // keys, so it works on the remaining character keys after the numbers have been
            // shuffled.
            CollectionUtils.shuffleWithFilter(keys, new CollectionUtils.Predicate<Key>() {
                @Override
                public boolean check(Key item) {
                    return item.getCode() < 0 || item.isNumber();
                }
            });
        }
    }

    /**
     * Does nothing when the page has no key with that code, as on pages that lack a given switch
     * key.
     */
    private void setKeyTextSize(int code, int fontSize) {
        Key key = getKey(code);
        if (key != null) {
            key.setKeyTextSize(fontSize);
        }
    }
}
