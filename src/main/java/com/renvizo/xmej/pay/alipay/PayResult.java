/*
 * Splits a result string of key={value} items joined by semicolons into resultStatus, result and
 * memo. Unknown keys are skipped, and a null or empty input leaves all three fields null. toString
 * writes the three fields back in the same key={value} layout.
 */
package com.renvizo.xmej.pay.alipay;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付结果，解析 resultStatus={..};memo={..};result={..} 格式的结果串
 */
public class PayResult {
    /**
     * The lazy value ends only at a } that is followed by ;key={ or by the end of the input, so a
     * brace inside a value is kept. For example, memo={a}b};result={x} gives memo "a}b". DOTALL
     * lets a value span several lines.
     */
    private static final Pattern ITEM = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        Matcher matcher = ITEM.matcher(rawResult);
        // If a key appears twice, the later value replaces the earlier one.
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            if ("resultStatus".equals(key)) {
                resultStatus = value;
            } else if ("result".equals(key)) {
                result = value;
            } else if ("memo".equals(key)) {
                memo = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
