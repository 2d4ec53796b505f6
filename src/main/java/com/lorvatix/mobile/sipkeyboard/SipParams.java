/*
 * Holds the settings for a secure input keyboard: whether and how input is encrypted (server
 * random, cipher, output type), input and match regexes, length bounds, key animation, sound and
 * done-key flags, font sizes, title text, an image string and the first layout to show. Callers
 * fill an instance through setters, can clone another with initWithPinSipParams, and can pass it
 * between Android components as a Parcelable, where the Parcel constructor reads fields in exactly
 * the order writeToParcel writes them. getFinalKeyboardType and setFinalKeyboardType convert
 * between the two-enum layout pair and a single combined layout value.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.os.Parcel;
import android.os.Parcelable;

public class SipParams implements Parcelable {
    /**
     * Defaults to true, so a newly built instance asks for encrypted output until
     * setEncrypt(false) is called.
     */
    private boolean isEncrypt = true;  // 是否输出密文
    /**
     * Null until set; it is copied and parcelled as-is, and writeString/readString carry a null
     * through unchanged.
     */
    private String serverRandom = null;  // 服务器随机数
    private String inputRegex = null;  // 输入正则表达式
    private String matchRegex = null;  // 校验正则表达式
    /**
     * With the defaults the allowed length range is 0 to 100; setMinLength and setMaxLength store
     * any int without comparing the two, so nothing in this class keeps min at or below max.
     */
    private int minLength = 0;  // 输入文本的最小长度
    private int maxLength = 100;  // 输入文本的最大长度
    /**
     * Stored as a plain int, not an enum; setOutputValueType stores any value, not only
     * OUTPUT_VALUE_HASH (1) or OUTPUT_VALUE_ORIGINAL (2).
     */
    private int outputValueType = OUTPUT_VALUE_HASH;  // 输出值类型
    public static final int OUTPUT_VALUE_HASH = 1;  // 输出签名值
    public static final int OUTPUT_VALUE_ORIGINAL = 2;  // 输出源值
    /**
     * Also a plain int; setCipherType does not limit it to CIPHER_SM2 (0) or CIPHER_RSA (1), and
     * the default is the SM2 constant.
     */
    private int cipherType = CIPHER_SM2;  // 加密算法
    public static final int CIPHER_SM2 = 0;  // 国密算法
    public static final int CIPHER_RSA = 1;  // 非国密算法
    private boolean isWithKeyAnimation = false;  // 是否显示按键动画
    private boolean hasKeyClickedSound = false;  // 是否有按键声音
    private boolean isLastCharacterShown = false;  // 是否显示最后一个字符
    private boolean doneKeyDisplay = false;  // 是否显示完成按钮
    /**
     * Reached through two accessor pairs, getIsNumberDisorder/setIsNumberDisorder and
     * getNumberDisorder/setNumberDisorder, all of which touch this one field; it becomes null if
     * unparcelled from a -1 ordinal.
     */
    private DisorderType isNumberDisorder = DisorderType.NONE;  // 是否乱序
    private boolean isOutsideDisappear = false;  // 是否点击外部时输入框键盘消失
    /**
     * Together with sipSubKeyboardType this pair picks the first layout shown; with both defaults
     * getFinalKeyboardType returns COMPLETE_KEYBOARD1_LETTER.
     */
    private SIPKeyboardType sipKeyboardType = SIPKeyboardType.SIP_KEYBOARD_TYPE_COMPLETE1;  // 第一进入应该显示哪个输入法
    private SIPSubKeyboardType sipSubKeyboardType = SIPSubKeyboardType.SUB_KEYBOARD_TYPE_LETTER;  // 第一进入应该显示哪个输入法
    /**
     * The eight font sizes are plain ints with no range check or unit conversion here;
     * initWithPinSipParams and the parcel code handle them in this declaration order.
     */
    private int switchSymbolFontSize = 16;  //符号切换按钮文字（图片）大小
    private int switchLetterFontSize = 16;  //字母切换按钮文字（图片）大小
    private int switchNumberFontSize = 16;  //数字切换按钮文字（图片）大小
    private int doneKeyFontSize = 16;  //完成按钮文字（图片）大小
    private int titleFontSize = 16; //题目区域文字大小
    private int symbolKeyboardFontSize = 20;  //二次切换符号键盘，软键盘区域按键字体大小
    private int letterKeyboardFontSize = 22;  //二次切换字母键盘，软键盘区域按键字体大小
    private int numberKeyboardFontSize = 24;  //二次切换数字键盘，软键盘区域按键字体大小
    /**
     * No initializer, so null unless set; this class only stores, copies and parcels the string
     * and never decodes it.
     */
    private String imageDataFromBase64;

    private String titleContent;  //题目（提示）区域文字

    public int getSwitchSymbolFontSize() {
        return switchSymbolFontSize;
    }

    public void setSwitchSymbolFontSize(int switchSymbolFontSize) {
        this.switchSymbolFontSize = switchSymbolFontSize;
    }

    public int getSwitchLetterFontSize() {
        return switchLetterFontSize;
    }

    public void setSwitchLetterFontSize(int switchLetterFontSize) {
        this.switchLetterFontSize = switchLetterFontSize;
    }

    public int getSwitchNumberFontSize() {
        return switchNumberFontSize;
    }

    public void setSwitchNumberFontSize(int switchNumberFontSize) {
        this.switchNumberFontSize = switchNumberFontSize;
    }

    public int getDoneKeyFontSize() {
        return doneKeyFontSize;
    }

    public void setDoneKeyFontSize(int doneKeyFontSize) {
        this.doneKeyFontSize = doneKeyFontSize;
    }

    public int getTitleFontSize() {
        return titleFontSize;
    }

    public void setTitleFontSize(int titleFontSize) {
        this.titleFontSize = titleFontSize;
    }

    public int getSymbolKeyboardFontSize() {
        return symbolKeyboardFontSize;
    }

    public void setSymbolKeyboardFontSize(int symbolKeyboardFontSize) {
        this.symbolKeyboardFontSize = symbolKeyboardFontSize;
    }

    public int getLetterKeyboardFontSize() {
        return letterKeyboardFontSize;
    }

    public void setLetterKeyboardFontSize(int letterKeyboardFontSize) {
        this.letterKeyboardFontSize = letterKeyboardFontSize;
    }

    public int getNumberKeyboardFontSize() {
        return numberKeyboardFontSize;
    }

    public void setNumberKeyboardFontSize(int numberKeyboardFontSize) {
        this.numberKeyboardFontSize = numberKeyboardFontSize;
    }

    public String getTitleContent() {
        return titleContent;
    }

    public void setTitleContent(String titleContent) {
        this.titleContent = titleContent;
    }

    /**
     * Returns the same field as getNumberDisorder, so both getters always give the identical
     * reference.
     */
    public DisorderType getIsNumberDisorder() {
        return isNumberDisorder;
    }

    public SIPKeyboardType getSipKeyboardType() {
        return sipKeyboardType;
    }

    public void setSipKeyboardType(SIPKeyboardType sipKeyboardType) {
        this.sipKeyboardType = sipKeyboardType;
    }

    public SIPSubKeyboardType getSipSubKeyboardType() {
        return sipSubKeyboardType;
    }

    public void setSipSubKeyboardType(SIPSubKeyboardType sipSubKeyboardType) {
        this.sipSubKeyboardType = sipSubKeyboardType;
    }

    public void setIsNumberDisorder(DisorderType isNumberDisorder) {
        this.isNumberDisorder = isNumberDisorder;
    }

    public String getImageDataFromBase64() {
        return imageDataFromBase64;
    }

    public void setImageDataFromBase64(String imageDataFromBase64) {
        this.imageDataFromBase64 = imageDataFromBase64;
    }
    
    /**
     * Collapses the layout pair into one value: the outer type chooses among number, first
     * complete and second complete layouts, and the sub type then chooses letter, number or
     * symbol. For example, COMPLETE1 with SUB_KEYBOARD_TYPE_NUMBER yields
     * COMPLETE_KEYBOARD1_NUMBER.
     */
    public FinalKeyboardType getFinalKeyboardType() {
        // A number keyboard has no sub-layout, so sipSubKeyboardType is ignored: NUMBER paired
        // with SUB_KEYBOARD_TYPE_SYMBOL still yields NUMBER_KEYBOARD.
        if (sipKeyboardType == SIPKeyboardType.SIP_KEYBOARD_TYPE_NUMBER) {
            return FinalKeyboardType.NUMBER_KEYBOARD;
        } else if (sipKeyboardType == SIPKeyboardType.SIP_KEYBOARD_TYPE_COMPLETE1) {
            if (sipSubKeyboardType == SIPSubKeyboardType.SUB_KEYBOARD_TYPE_LETTER) {
                return FinalKeyboardType.COMPLETE_KEYBOARD1_LETTER;
            } else if (sipSubKeyboardType == SIPSubKeyboardType.SUB_KEYBOARD_TYPE_NUMBER) {
                return FinalKeyboardType.COMPLETE_KEYBOARD1_NUMBER;
            } else {
                // Any sub type other than LETTER or NUMBER, including null, is treated as SYMBOL.
                return FinalKeyboardType.COMPLETE_KEYBOARD1_SYMBOL;
            }
        } else {
            // Any outer type other than NUMBER or COMPLETE1, including null after unparcelling a
            // -1, falls into this branch and is treated as the second complete layout.
            if (sipSubKeyboardType == SIPSubKeyboardType.SUB_KEYBOARD_TYPE_LETTER) {
                return FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER;
            } else if (sipSubKeyboardType == SIPSubKeyboardType.SUB_KEYBOARD_TYPE_NUMBER) {
                return FinalKeyboardType.COMPLETE_KEYBOARD2_NUMBER;
            } else {
                return FinalKeyboardType.COMPLETE_KEYBOARD2_SYMBOL;
            }
        }
    }

    /**
     * Inverse of getFinalKeyboardType: each listed constant sets both fields so that a following
     * getFinalKeyboardType call returns that same constant. A null argument throws
     * NullPointerException from the enum switch.
     */
    public void setFinalKeyboardType(FinalKeyboardType keyboardType) {
        switch (keyboardType) {
            case NUMBER_KEYBOARD:
                this.sipKeyboardType = SIPKeyboardType.SIP_KEYBOARD_TYPE_NUMBER;
                // The sub type plays no part for NUMBER, but setting it to LETTER means that a
                // later setSipKeyboardType to a complete layout opens on letters instead of
                // keeping an earlier sub-layout.
                this.sipSubKeyboardType = SIPSubKeyboardType.SUB_KEYBOARD_TYPE_LETTER;
                break;
            case COMPLETE_KEYBOARD1_LETTER:
                this.sipKeyboardType = SIPKeyboardType.SIP_KEYBOARD_TYPE_COMPLETE1;
                this.sipSubKeyboardType = SIPSubKeyboardType.SUB_KEYBOARD_TYPE_LETTER;
                break;
            case COMPLETE_KEYBOARD1_SYMBOL:
                this.sipKeyboardType = SIPKeyboardType.SIP_KEYBOARD_TYPE_COMPLETE1;
                this.sipSubKeyboardType = SIPSubKeyboardType.SUB_KEYBOARD_TYPE_SYMBOL;
                break;
            case COMPLETE_KEYBOARD1_NUMBER:
                this.sipKeyboardType = SIPKeyboardType.SIP_KEYBOARD_TYPE_COMPLETE1;
                this.sipSubKeyboardType = SIPSubKeyboardType.SUB_KEYBOARD_TYPE_NUMBER;
                break;
            case COMPLETE_KEYBOARD2_LETTER:
                this.sipKeyboardType = SIPKeyboardType.SIP_KEYBOARD_TYPE_COMPLETE2;
                this.sipSubKeyboardType = SIPSubKeyboardType.SUB_KEYBOARD_TYPE_LETTER;
                break;
            case COMPLETE_KEYBOARD2_SYMBOL:
                this.sipKeyboardType = SIPKeyboardType.SIP_KEYBOARD_TYPE_COMPLETE2;
                this.sipSubKeyboardType = SIPSubKeyboardType.SUB_KEYBOARD_TYPE_SYMBOL;
                break;
            case COMPLETE_KEYBOARD2_NUMBER:
                this.sipKeyboardType = SIPKeyboardType.SIP_KEYBOARD_TYPE_COMPLETE2;
                this.sipSubKeyboardType = SIPSubKeyboardType.SUB_KEYBOARD_TYPE_NUMBER;
                break;
            // A constant not listed above leaves both fields as they were.
            default:
                break;
        }
    }

    /**
     * 是否输出密文
     *
     * @return 是否加密
     */
    public boolean isEncrypt() {
        return isEncrypt;
    }

    /**
     * 是否输出密文
     *
     * @param encrypt 是否加密
     */
    public void setEncrypt(boolean encrypt) {
        isEncrypt = encrypt;
    }

    /**
     * 获取校验正则表达式
     *
     * @return String
     */
    public String getMatchRegex() {
        return matchRegex;
    }

    /**
     * 设置校验正则表达式
     *
     * @param matchRegex 校验正则表达式
     */
    public void setMatchRegex(String matchRegex) {
        this.matchRegex = matchRegex;
    }

    /**
     * 获取输入正则表达式
     *
     * @return String
     */
    public String getInputRegex() {
        return inputRegex;
    }

    /**
     * 设置输入正则表达式
     *
     * @param inputRegex 输入正则表达式
     */
    public void setInputRegex(String inputRegex) {
        this.inputRegex = inputRegex;
    }

    /**
     * 获取服务器随机数
     *
     * @return String
     */
    public String getServerRandom() {
        return serverRandom;
    }

    /**
     * 设置服务器随机数
     *
     * @param serverRandom 服务器随机数
     */
    public void setServerRandom(String serverRandom) {
        this.serverRandom = serverRandom;
    }

    /**
     * 获取输入最大长度
     *
     * @return int
     */
    public int getMaxLength() {
        return maxLength;
    }

    /**
     * 设置输入最大长度
     *
     * @param maxLength int
     */
    public void setMaxLength(int maxLength) {
        // Stored without checking against minLength or against a negative value.
        this.maxLength = maxLength;
    }

    /**
     * 获取输入最小长度
     *
     * @return int
     */
    public int getMinLength() {
        return minLength;
    }

    /**
     * 设置输入最小长度
     *
     * @param minLength int
     */
    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    /**
     * 获取输出类型
     *
     * @return int
     */
    public int getOutputValueType() {
        return outputValueType;
    }

    /**
     * 设置输出值的类型
     * SipParams.OUTPUT_VALUE_HASH 输出签名值
     * SipParams.OUTPUT_VALUE_ORIGINAL 输出原始值
     *
     * @param outputValueType int
     */
    public void setOutputValueType(int outputValueType) {
        this.outputValueType = outputValueType;
    }

    /**
     * 获取算法类型
     *
     * @return int
     */
    public int getCipherType() {
        return cipherType;
    }

    /**
     * SipParams.CIPHER_SM2 使用国密算法
     * SipParams.CIPHER_RSA 使用RSA算法
     *
     * @param cipherType int
     */
    public void setCipherType(int cipherType) {
        this.cipherType = cipherType;
    }

    public boolean isWithKeyAnimation() {
        return isWithKeyAnimation;
    }

    public void setWithKeyAnimation(boolean withKeyAnimation) {
        isWithKeyAnimation = withKeyAnimation;
    }

    /**
     * 设置是否显示完成按钮
     */
    public void setDoneKeyDisplay(boolean doneKeyDisplay) {
        this.doneKeyDisplay = doneKeyDisplay;
    }

    /**
     * 是否显示完成按钮
     *
     * @return boolean
     */
    public boolean isDoneKeyDisplay() {
        return doneKeyDisplay;
    }

    /**
     * 是否有点击声音
     *
     * @return boolean
     */
    public boolean isHasKeyClickedSound() {
        return hasKeyClickedSound;
    }

    /**
     * 设置点击声音
     *
     * @param hasKeyClickedSound 是否有点击声音
     */
    public void setHasKeyClickedSound(boolean hasKeyClickedSound) {
        this.hasKeyClickedSound = hasKeyClickedSound;
    }

    /**
     * 是否展示上一个被输入的字符
     *
     * @return boolean
     */
    public boolean isLastCharacterShown() {
        return isLastCharacterShown;
    }

    /**
     * 设置展示一个被输入的字符
     *
     * @param lastCharacterShown boolean
     */
    public void setLastCharacterShown(boolean lastCharacterShown) {
        isLastCharacterShown = lastCharacterShown;
    }

    /**
     * 获取乱序方式
     *
     * @return DisorderType
     */
    public DisorderType getNumberDisorder() {
        return isNumberDisorder;
    }

    /**
     * 设置乱序方式
     *
     * @param numberDisorder DisorderType
     */
    public void setNumberDisorder(DisorderType numberDisorder) {
        isNumberDisorder = numberDisorder;
    }

    /**
     * 是否开启点击外部,输入框自动消失
     *
     * @return boolean
     */
    public boolean isOutsideDisappear() {
        return isOutsideDisappear;
    }

    /**
     * 开启点击外部输入框消失模式
     */
    public void setOutsideDisappear(boolean outsideDisappear) {
        isOutsideDisappear = outsideDisappear;
    }

    //复制另一个参数对象的全部设置
    public void initWithPinSipParams(SipParams copyParams) {
        this.isEncrypt = copyParams.isEncrypt;
        this.serverRandom = copyParams.serverRandom;
        this.inputRegex = copyParams.inputRegex;
        this.matchRegex = copyParams.matchRegex;
        this.minLength = copyParams.minLength;
        this.maxLength = copyParams.maxLength;
        this.outputValueType = copyParams.outputValueType;
        this.cipherType = copyParams.cipherType;
        this.isWithKeyAnimation = copyParams.isWithKeyAnimation;
        this.hasKeyClickedSound = copyParams.hasKeyClickedSound;
        this.isLastCharacterShown = copyParams.isLastCharacterShown;
        this.isNumberDisorder = copyParams.isNumberDisorder;
        this.isOutsideDisappear = copyParams.isOutsideDisappear;
        this.doneKeyDisplay = copyParams.doneKeyDisplay;
        this.sipKeyboardType = copyParams.sipKeyboardType;
        this.sipSubKeyboardType = copyParams.sipSubKeyboardType;
        this.imageDataFromBase64 = copyParams.imageDataFromBase64;
        this.switchSymbolFontSize = copyParams.switchSymbolFontSize;
        this.switchLetterFontSize = copyParams.switchLetterFontSize;
        this.switchNumberFontSize = copyParams.switchNumberFontSize;
        this.doneKeyFontSize = copyParams.doneKeyFontSize;
        this.titleFontSize = copyParams.titleFontSize;
        this.symbolKeyboardFontSize = copyParams.symbolKeyboardFontSize;
        this.letterKeyboardFontSize = copyParams.letterKeyboardFontSize;
        this.numberKeyboardFontSize = copyParams.numberKeyboardFontSize;
        this.titleContent = copyParams.titleContent;
    }

    /**
     * Keeps the field-initializer defaults: encrypted output, lengths 0 to 100, hash output, SM2,
     * first complete layout on letters, and font sizes of 16 to 24.
     */
    public SipParams() {
    }

    /**
     * Must read in exactly the order writeToParcel writes; a read out of step hands values to the
     * wrong fields, e.g. swapping the minLength and maxLength reads would turn the range 0..100
     * into 100..0.
     */
    protected SipParams(Parcel in) {
        // Booleans are sent as single bytes, and any nonzero byte reads back as true.
        isEncrypt = in.readByte() != 0;
        serverRandom = in.readString();
        inputRegex = in.readString();
        matchRegex = in.readString();
        minLength = in.readInt();
        maxLength = in.readInt();
        outputValueType = in.readInt();
        cipherType = in.readInt();
        isWithKeyAnimation = in.readByte() != 0;
        hasKeyClickedSound = in.readByte() != 0;
        isLastCharacterShown = in.readByte() != 0;
        int tmpIsNumberDisorder = in.readInt();
        // A -1 marks a null enum on the writing side; other values index values() by ordinal, so
        // writer and reader need the same constant order, and an out-of-range ordinal throws
        // ArrayIndexOutOfBoundsException.
        isNumberDisorder = tmpIsNumberDisorder == -1 ? null : DisorderType.values()[tmpIsNumberDisorder];
        isOutsideDisappear = in.readByte() != 0;
        doneKeyDisplay = in.readByte() != 0;
        int tmpSipKeyboardType = in.readInt();
        sipKeyboardType = tmpSipKeyboardType == -1 ? null : SIPKeyboardType.values()[tmpSipKeyboardType];
        int tmpSipSubKeyboardType = in.readInt();
        sipSubKeyboardType = tmpSipSubKeyboardType == -1 ? null : SIPSubKeyboardType.values()[tmpSipSubKeyboardType];
        imageDataFromBase64 = in.readString();
        this.switchSymbolFontSize = in.readInt();
        this.switchLetterFontSize = in.readInt();
        this.switchNumberFontSize = in.readInt();
        this.doneKeyFontSize = in.readInt();
        this.titleFontSize = in.readInt();
        this.symbolKeyboardFontSize = in.readInt();
        this.letterKeyboardFontSize = in.readInt();
        this.numberKeyboardFontSize = in.readInt();
        this.titleContent = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the layout the Parcel constructor reads back; a new field must be
        // added at the same position in both methods.
        dest.writeByte((byte) (isEncrypt ? 1 : 0));
        dest.writeString(serverRandom);
        dest.writeString(inputRegex);
        dest.writeString(matchRegex);
        dest.writeInt(minLength);
        dest.writeInt(maxLength);
        dest.writeInt(outputValueType);
        dest.writeInt(cipherType);
        dest.writeByte((byte) (isWithKeyAnimation ? 1 : 0));
        dest.writeByte((byte) (hasKeyClickedSound ? 1 : 0));
        dest.writeByte((byte) (isLastCharacterShown ? 1 : 0));
        // Ordinals start at 0, so -1 can stand for a null enum and lets the reader restore null.
        dest.writeInt(isNumberDisorder == null ? -1 : isNumberDisorder.ordinal());
        dest.writeByte((byte) (isOutsideDisappear ? 1 : 0));
        dest.writeByte((byte) (doneKeyDisplay ? 1 : 0));
        dest.writeInt(sipKeyboardType == null ? -1 : sipKeyboardType.ordinal());
        dest.writeInt(sipSubKeyboardType == null ? -1 : sipSubKeyboardType.ordinal());
        dest.writeString(imageDataFromBase64);
        dest.writeInt(this.switchSymbolFontSize);
        dest.writeInt(this.switchLetterFontSize);
        dest.writeInt(this.switchNumberFontSize);
        dest.writeInt(this.doneKeyFontSize);
        dest.writeInt(this.titleFontSize);
        dest.writeInt(this.symbolKeyboardFontSize);
        dest.writeInt(this.letterKeyboardFontSize);
        dest.writeInt(this.numberKeyboardFontSize);
        dest.writeString(this.titleContent);
    }

    /**
     * Android finds this field by the name CREATOR when it rebuilds a SipParams from a Parcel, for
     * example from an Intent extra or a Bundle.
     */
    public static final Parcelable.Creator<SipParams> CREATOR = new Parcelable.Creator<SipParams>() {
        @Override
        public SipParams createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, which restores the fields in write
            // order.
            return new SipParams(in);
        }

        @Override
        public SipParams[] newArray(int size) {
            // Elements start as null; only the array of the requested size is created here.
            return new SipParams[size];
        }
    };
}
