/*
 * A card view that reads a non-negative decimal integer from one text field and, on convert,
 * replaces that field's content with green lines giving the value in bases 10, 2, 4, 8, 16 and 32,
 * followed by a purple hint, and then locks the field. The same EditText serves as both input and
 * output. convertNumber stores the end offset of the result lines in the field's tag. The copy
 * button uses that tag to drop the hint, and clearContent re-enables editing and clears the tag.
 * Every user-facing string passes through convertChineseScript.
 */
package com.renvoro.alarm.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.renvoro.alarm.R;
import com.renvoro.alarm.util.ChineseScriptUtil;
import com.renvoro.alarm.utils.ButtonClickChecker;

public class BaseConverterView extends ConstraintLayout {
    private EditText inputEditText;
    private MaterialButton btnConvert;
    private MaterialButton btnCopy;
    private MaterialButton btnClear;

    /**
     * Any exception from the script utility returns the text unchanged, so toasts and labels still
     * show.
     */
    private String convertChineseScript(String text) {
        try {
            return ChineseScriptUtil.INSTANCE.convertText(getContext(), text);
        } catch (Exception e) {
            return text;
        }
    }

    public BaseConverterView(Context context) {
        super(context);
        init(context);
    }

    public BaseConverterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseConverterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors call this after super. The layout is inflated into this view first,
     * so the findViewById lookups below can find its children.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_base_converter_card, this, true);

        inputEditText = findViewById(R.id.base_converter_input);
        btnConvert = findViewById(R.id.btn_convert);
        btnCopy = findViewById(R.id.btn_converter_copy);
        btnClear = findViewById(R.id.btn_converter_clear);

        inputEditText.setSingleLine(false);

        setUpListeners();
    }

    private void setUpListeners() {
        btnConvert.setOnClickListener(v -> {
            // When the checker returns true, the click stops here and no conversion runs.
            if(ButtonClickChecker.checkAndShowPaymentDialog(getContext(), ButtonClickChecker.ButtonType.BASE_CONVERT)){
                return;
            }
            String input = inputEditText.getText().toString().trim();

            if (TextUtils.isEmpty(input)) {
                Toast.makeText(getContext(), convertChineseScript("请输入十进制数字"), Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // Text outside the int range or with non-digits, such as "2147483648" or "12a",
                // throws and lands in the catch below. A second click before clearing parses the
                // multi-line result text and also ends there.
                int decimalValue = Integer.parseInt(input);

                // Input such as "-5" parses fine, so negatives are rejected here, before
                // convertToBase, which would return an empty string for them.
                if (decimalValue < 0) {
                    Toast.makeText(getContext(), convertChineseScript("请输入非负整数"), Toast.LENGTH_SHORT).show();
                    return;
                }

                convertNumber(decimalValue);
                
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), convertChineseScript("请输入有效的数字"), Toast.LENGTH_SHORT).show();
            }
        });

        btnCopy.setOnClickListener(v -> {
            String recordText = inputEditText.getText().toString();
            
            if (TextUtils.isEmpty(recordText)) {
                Toast.makeText(getContext(), convertChineseScript("暂无可复制的内容"), Toast.LENGTH_SHORT).show();
                return;
            }

            // The tag holds the end of the results, so the trailing hint is not copied
            Object tag = inputEditText.getTag();
            // The tag is an Integer only after a conversion. Before any conversion, or after
            // clearing, it is null, and the whole field text is copied.
            if (tag instanceof Integer) {
                int cutPosition = (Integer) tag;
                recordText = recordText.substring(0, cutPosition);
            }

            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label and the copied text both go through script conversion.
            ClipData clip = ClipData.newPlainText(convertChineseScript("进制转换结果"), convertChineseScript(recordText));

            // This is checked again after trimming, since the cut can leave nothing to copy.
            if (!TextUtils.isEmpty(recordText)) {
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), convertChineseScript("已复制到剪贴板"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), convertChineseScript("暂无可复制的内容"), Toast.LENGTH_SHORT).show();
            }
        });

        btnClear.setOnClickListener(v -> { clearContent(); });
    }

    /**
     * Undoes every lock that convertNumber applied and restores numeric multi-line input. Clearing
     * the tag means a later copy takes the full text.
     */
    private void clearContent() {
        inputEditText.setEnabled(true);
        inputEditText.setFocusable(true);
        inputEditText.setFocusableInTouchMode(true);
        inputEditText.setCursorVisible(true);

        inputEditText.setText("");
        inputEditText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        try {
            // Falls back to black if the color resource lookup throws.
            inputEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.fruit_foreground));
        } catch (Exception e) {
            inputEditText.setTextColor(Color.BLACK);
        }
        inputEditText.setTag(null);
    }

    /**
     * For 10 the lines read 10, 1010, 22, 12, a and a for bases 10, 2, 4, 8, 16 and 32. The letter
     * digits are lowercase.
     */
    private void convertNumber(int decimalValue) {
        String binaryResult = Integer.toBinaryString(decimalValue);
        String quaternaryResult = convertToBase(decimalValue, 4);
        String octalResult = Integer.toOctalString(decimalValue);
        String hexResult = Integer.toHexString(decimalValue);
        String base32Result = Integer.toString(decimalValue, 32);

        SpannableStringBuilder resultBuilder = new SpannableStringBuilder();
        int resultColor = Color.parseColor("#008000");

        appendColoredLine(resultBuilder, convertChineseScript("十进制:") + decimalValue, resultColor);
        appendColoredLine(resultBuilder, convertChineseScript("二进制为:") + binaryResult, resultColor);
        appendColoredLine(resultBuilder, convertChineseScript("四进制为:") + quaternaryResult, resultColor);
        appendColoredLine(resultBuilder, convertChineseScript("八进制为:") + octalResult, resultColor);
        appendColoredLine(resultBuilder, convertChineseScript("十六进制为:") + hexResult, resultColor);

        // The base-32 line is appended without a trailing newline, so resultEndPos is exactly the
        // end of the results. Copying then excludes the blank line and the hint that follow.
        int startPos = resultBuilder.length();
        resultBuilder.append(convertChineseScript("三十二进制为:") + base32Result);
        resultBuilder.setSpan(
                new ForegroundColorSpan(resultColor),
                startPos, resultBuilder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        int resultEndPos = resultBuilder.length();
        resultBuilder.append("\n\n");

        startPos = resultBuilder.length();
        resultBuilder.append(convertChineseScript("*点击清屏按钮可以再次转换其它十进制数字"));
        resultBuilder.setSpan(
                new ForegroundColorSpan(Color.parseColor("#800080")),
                startPos, resultBuilder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        inputEditText.setSingleLine(false);
        inputEditText.setText(resultBuilder);
        // The tag must be set after setText, so the offset matches the text now in the field.
        inputEditText.setTag(resultEndPos);

        // Locks the field so the results cannot be edited. Only clearContent unlocks it.
        inputEditText.setFocusable(false);
        inputEditText.setFocusableInTouchMode(false);
        inputEditText.setEnabled(false);
        inputEditText.setCursorVisible(false);
        inputEditText.clearFocus();
    }

    /**
     * The span covers the text and its newline. Being exclusive at both ends, it does not spread
     * onto text appended afterwards.
     */
    private void appendColoredLine(SpannableStringBuilder builder, String text, int color) {
        int startPos = builder.length();
        builder.append(text).append("\n");
        builder.setSpan(
                new ForegroundColorSpan(color),
                startPos, builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
    }

    /**
     * Repeated division. Each remainder is the next digit from the right and is inserted at the
     * front. For 10 in base 4: 10 % 4 = 2 leaves 2, then 2 % 4 = 2 leaves 0, giving "22".
     */
    private String convertToBase(int number, int base) {
        if (base < 2 || base > 36) {
            throw new IllegalArgumentException("Base must be between 2 and 36");
        }

        // Zero needs its own case because the loop would not run and would return an empty string.
        if (number == 0) {
            return "0";
        }

        StringBuilder result = new StringBuilder();
        char[] digits = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();

        while (number > 0) {
            int remainder = number % base;
            result.insert(0, digits[remainder]);
            number = number / base;
        }

        return result.toString();
    }
}
