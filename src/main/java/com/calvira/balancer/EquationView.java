/*
 * Provides an equation editing field that restyles its whole text after every real edit. A
 * TextWatcher fixes the charge markers '^' and '`' and capitalizes the letter just typed when it
 * cannot be the second letter of a known pair. It then marks each character as an operator sign, a
 * reaction condition, a superscript or a subscript. These flag arrays drive the color and size
 * spans, and getSignFlags and getCatalystFlags hand them to the balancer built from the text. Any
 * content change clears the balanced state, which setBalanced copies into the parent layout. The
 * static focusedView names the field the activity's buttons edit.
 */
package com.calvira.balancer;

import chemistry.Compound;
import chemistry.ElementLookup;
import chemistry.EquationBalancer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class EquationView extends EditText
{
    /**
     * Shared by every instance. It is set on focus gain and never cleared on loss, so it keeps
     * naming the last focused field.
     */
    static EquationView focusedView;   //当前焦点（最后选择）

    EquationBalancer balancer;    //方程式的配平器

    private boolean balanced;
    /**
     * When true, afterTextChanged puts the arrow back at the caret if an edit removed it.
     */
    private boolean arrowShown;

    private int accentColor;
    private int signColor;
    private int textColor;

    private boolean[] signFlags;    //记录每个位置是否是使用彩色显示的符号（如 + 号）
    private boolean[] catalystFlags;    //记录每个位置是否是使用彩色显示的反应条件符号（如 '<_>' 的 _ ）
    /**
     * Sized one longer than the text, with both index 0 and index length false, so every run found
     * by the span loops below opens and also closes.
     */
    private boolean[] superscriptFlags;
    private boolean[] subscriptFlags;

    private String logTag = "EQ View";

    private EquationLayout fatherLayout;

    public EquationView(Context context) {
        super(context);
        initView(context);
    }
    public EquationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    public EquationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context)
    {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Minion-Equation.otf"));

        // Copied from MainActivity's static fields, which MainActivity.onCreate fills before it
        // inflates its layout.
        accentColor = MainActivity.accentColor;
        signColor = MainActivity.primaryDarkColor;
        textColor = Color.BLACK;

        // Empty arrays keep the getters non-null until the watcher first sizes them.
        signFlags = new boolean[0];
        catalystFlags = new boolean[0];
        superscriptFlags = new boolean[0];
        subscriptFlags = new boolean[0];

        balanced = false;

        // beforeTextChanged snapshots the text, and onTextChanged compares against it and records
        // the insert size. afterTextChanged then rebuilds all spans. Its own setText call runs the
        // watcher again with identical content, and that second pass does nothing.
        addTextChangedListener(new TextWatcher() {
            int start;
            int count;
            boolean changed;
            String prev;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                prev = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A replacement that leaves the string equal, such as a spans-only setText, keeps
                // changed false. It neither clears balanced nor restyles, which ends the recursion
                // started by setText in afterTextChanged.
                changed = !s.toString().equals(prev);
                if (changed){
                    setBalanced(false);
                }
                // count is the number of characters inserted. Later checks on count > 0 make sure
                // updateButton offers a replacement only after typing, not after deletion.
                this.start = start;
                this.count = count;
                Log.i(logTag, "start,count = " + start + " , " + count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Built from the plain string, so all earlier spans are dropped and every style is
                // recomputed.
                SpannableStringBuilder e = new SpannableStringBuilder(s.toString());
                int selStart = getSelectionStart();
                int selEnd   = getSelectionEnd();

                // Example: deleting the arrow from "A→B" leaves "AB" with the caret at 1. The
                // arrow is reinserted at index 1, and the resulting setText starts a new pass that
                // does the styling.
                if (arrowShown && e.toString().indexOf('→') < 0){           //箭头补丁

                    e.insert(selEnd, "→");
                    setText(e);
                    setSelection(selEnd);

                } else if (changed && e.length() != 0) {
                    // 0. 重置符号按钮
                    if (count > 0 && fatherLayout != null)
                        fatherLayout.updateButton(null);

                    // 1. 更新符号标记（符号是否为方程式符号而非上下角标）
                    signFlags = new boolean[e.length()];
                    catalystFlags = new boolean[e.length()];
                    // Superscript and subscript arrays get one extra slot, so the run detection at
                    // the end can read index length.
                    superscriptFlags = new boolean[e.length() + 1];
                    subscriptFlags   = new boolean[e.length() + 1];

                    // 1.1 更正异常的^号和`号
                    for (int i = 0; i < e.length(); i++){
                        char lett = e.charAt(i);
                        // '^' counts as a charge marker only when a digit, '.', '+' or '-'
                        // follows. Otherwise it becomes '`', and a '`' with such a follower
                        // becomes '^'. Swaps keep the length, so the indices stay valid.
                        if (lett == '^' || lett == '`'){
                            boolean nextIsNum;
                            if (i < e.length() - 1) {
                                char c = e.charAt(i + 1);
                                nextIsNum = c >= '0' && c <= '9' || c == '.' || c == '+' || c == '-';
                            }
                            else
                                nextIsNum = false;
                            if (lett == '`' && nextIsNum)
                                e.replace(i, i + 1, "^");
                            if (lett == '^' && !nextIsNum)
                                e.replace(i, i + 1, "`");
                        }
                    }

                    // 1.2 将光标前（最后输入）的小写字母按需转换为大写
                    if (selEnd > 0){
                        // Only the character just before the caret is examined. A lowercase letter
                        // after another lowercase letter is always capitalized. At the start, or
                        // after a non-letter, every letter except 'e' is capitalized, and 'e'
                        // stays with "E" offered on the button.
                        int pos = selEnd - 1;
                        char symbol = e.charAt(pos);
                        boolean convert = false;
                        if (Character.isLowerCase(symbol)){
                            if (pos == 0){
                                if (symbol != 'e'){
                                    convert = true;
                                } else {
                                    if (count > 0 && fatherLayout != null)
                                        fatherLayout.updateButton("E");
                                }
                            } else {
                                char prevChar = e.charAt(pos - 1);
                                if (Character.isLowerCase(prevChar)) {
                                    convert = true;
                                } else if (Character.isUpperCase(prevChar)) {
                                    // After an uppercase letter, a pair recognized by
                                    // ElementLookup or Compound.findGroup stays lowercase and the
                                    // button offers the all-caps pair. For example, 'N' plus 'a'
                                    // offers "NA" when recognized, and otherwise becomes "NA" at
                                    // once.
                                    String prevDouble = String.valueOf(new char[]{prevChar, symbol});
                                    if (ElementLookup.lookup(prevDouble) != null ||
                                            Compound.findGroup(prevDouble) != null) {
                                        if (count > 0 && fatherLayout != null)
                                            fatherLayout.updateButton(
                                                    String.valueOf(new char[]{prevChar, Character.toUpperCase(symbol)}));
                                    } else {
                                        convert = true;
                                    }
                                } else {
                                    if (symbol != 'e'){
                                        convert = true;
                                    } else {
                                        if (count > 0 && fatherLayout != null)
                                            fatherLayout.updateButton("E");
                                    }
                                }
                            }
                        }
                        // The replacement keeps the length, so selEnd still points just after it.
                        if (convert)
                            e.replace(pos, pos + 1, String.valueOf(Character.toUpperCase(symbol)));
                    }

                    // 1.3 标记上角标：^ 之后的数字和小数点，遇到 + 或 - 结束
                    superscriptFlags[0] = false;
                    superscriptFlags[e.length()] = false;
                    // Index 0 is never marked, but a leading '^' starts the state. Example
                    // "Fe^3+": the '^' at index 2 arms the state, then '3' and '+' are marked, and
                    // the '+' ends the run, so it is not read as an operator.
                    boolean isSuper = e.charAt(0) == '^';
                    for (int i = 1; i < e.length(); i++){
                        char lett = e.charAt(i);
                        superscriptFlags[i] = false;
                        if (isSuper && (lett >= '0' && lett <= '9' || lett == '.' || lett == '+' || lett == '-')){
                            superscriptFlags[i] = true;
                            if (lett == '+' || lett == '-')
                                isSuper = false;
                        }
                        if (lett == '^'){
                            isSuper = true;
                        }
                    }

                    // 1.4 标记下角标：紧跟字母或括号之后的数字
                    subscriptFlags[0] = false;
                    subscriptFlags[e.length()] = false;
                    // A digit or '.' right after a letter, ')' or ']' starts a subscript run that
                    // continues through the following digits. In "Ca(OH)2" the 2 is marked. A
                    // leading coefficient such as the first 2 of "2H2" is never marked, because
                    // the loop starts at 1.
                    boolean isSub = false;
                    char lett, prevLett;
                    for (int i = 1; i < e.length(); i++){
                        lett = e.charAt(i);
                        prevLett = e.charAt(i - 1);
                        subscriptFlags[i] = false;
                        if (lett >= '0' && lett <= '9' || lett == '.') {
                            if (isSub)
                                subscriptFlags[i] = true;
                            if (Character.isLetter(prevLett) || prevLett == ')' || prevLett == ']'){
                                subscriptFlags[i] = true;
                                isSub = true;
                            }
                        } else {
                            isSub = false;
                        }
                    }

                    // 2. 标记符号颜色
                    // 2.1 箭头、↑、↓、`、,、~ 以及 +、- 号
                    for (int i = 0; i < e.length(); i++) {
                        lett = e.charAt(i);
                        // Arrows, gas and precipitate marks and separators always get the sign
                        // color, whether or not they are flagged.
                        if (lett == '→' || lett == '↑' || lett == '↓' ||
                                lett == '`' || lett == ',' || lett == '~')
                            e.setSpan(new ForegroundColorSpan(signColor), i, i + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        // Only '+' and '-' outside a charge count as equation operators. These
                        // flags go to the balancer through getSignFlags.
                        if ((lett == '+' || lett == '-') && !superscriptFlags[i]) {
                            signFlags[i] = true;
                            e.setSpan(new ForegroundColorSpan(signColor), i, i + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // 2.2 < 与 > （或箭头）之间的反应条件
                    int arrowStart = -1, arrowStop = -1;
                    // A condition region opens at the first '<' and closes at the next '>', at the
                    // last character, or just before an arrow. Every index inside is flagged as
                    // catalyst and loses sign status, so a '+' inside conditions is not an
                    // operator. In "A<t>B", indices 1 to 3 are flagged.
                    for (int i = 0; i < e.length(); i++) {
                        lett = e.charAt(i);
                        if (arrowStart < 0 && lett == '<') arrowStart = i;
                        if (lett == '→'){
                            // When an arrow closes the region, arrowStart is reset before the
                            // flagging step below, so the arrow itself is neither flagged nor
                            // colored with the accent.
                            if (arrowStart >= 0) {
                                arrowStop = i;
                                e.setSpan(new ForegroundColorSpan(accentColor), arrowStart, arrowStop, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            arrowStart = -1;
                        }
                        if (arrowStart >= 0){
                            catalystFlags[i] = true;
                            signFlags[i] = false;
                            if (lett == '>' || i == e.length() - 1){
                                e.setSpan(new ForegroundColorSpan(accentColor), arrowStart, i + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                arrowStart = -1;
                            }
                        }
                    }

                    // 2.3 上下角标
                    int leftPos = -1;      //角标区间的起点

                    // A run starts where the flag turns from false to true and ends where it turns
                    // back. For "H2O" the flags are F,T,F,F, which gives one span over [1,2).
                    for (int i = 1; i <= e.length(); i++) {     //以false开始，以false结束
                        if (subscriptFlags[i] && !subscriptFlags[i - 1]) leftPos = i;       //由false变为true时记录起点
                        if (!subscriptFlags[i] && subscriptFlags[i - 1]) {
                            int rightPos = i;
                            e.setSpan(new SubscriptSpan(), leftPos, rightPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            // Shrinking to 0.75 goes with the baseline shift. Both spans share the
                            // same range.
                            e.setSpan(new RelativeSizeSpan(0.75f), leftPos, rightPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                    for (int i = 1; i <= e.length(); i++) {     //以false开始，以false结束
                        if (superscriptFlags[i] && !superscriptFlags[i - 1]) leftPos = i;       //由false变为true时记录起点
                        if (!superscriptFlags[i] && superscriptFlags[i - 1]) {
                            int rightPos = i;
                            e.setSpan(new SuperscriptSpan(), leftPos, rightPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            e.setSpan(new RelativeSizeSpan(0.75f), leftPos, rightPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // This is the CharSequence setText, not the String overload below, so it
                    // always replaces the text. The caret moves during the replacement, so the
                    // saved end is restored after it.
                    setText(e);
                    setSelection(selEnd);
                }
            }
        });
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    focusedView = EquationView.this;
                // The parent is told on both gain and loss of focus.
                fatherLayout.setIsFocused(hasFocus);
            }
        });

        // Setting the initial arrow fires the watcher, which sizes the flag arrays to the text.
        setText("→");
    }

    public boolean isBalanced(){
        return balanced;
    }

    public boolean[] getSignFlags(){
        return signFlags;
    }

    public boolean[] getCatalystFlags(){
        return catalystFlags;
    }

    public void setArrowShown(boolean arrowShown){
        this.arrowShown = arrowShown;
    }

    /**
     * Every real edit calls this with false. The parent's sign is updated from multiSolution only
     * once a balancer exists.
     */
    public void setBalanced(boolean balanced){
        this.balanced = balanced;

        if (fatherLayout != null) {
            fatherLayout.setBalanced(balanced);
            if (balancer != null){
                fatherLayout.setBalancedSign(balancer.multiSolution);
            }
        }
    }

    /**
     * Scheme 0 gives black text and 1 gives white. Any other value reapplies the current text
     * color. Sign and accent colors reach only the spans built on the next restyle.
     */
    public void setColorScheme(int scheme){
        if (scheme == 0){
            accentColor = MainActivity.accentColor;
            signColor = MainActivity.primaryDarkColor;
            textColor = Color.BLACK;
        } else if (scheme == 1){
            accentColor = MainActivity.accentColor;
            signColor = MainActivity.primaryDarkColor;
            textColor = Color.WHITE;
        }

        setTextColor(textColor);
    }

    public void setFatherLayout(EquationLayout fatherLayout){
        this.fatherLayout = fatherLayout;
    }

    /**
     * Only String arguments come here. An identical string is skipped, so no watcher pass runs and
     * the caret does not move. Calls that pass a CharSequence go straight to EditText.
     */
    public void setText(String text){
        if (!text.equals(getText().toString()))
            super.setText(text);
    }

}
