/*
 * Runs the main screen. One button, depending on state, confirms a replace symbol, opens the info
 * panel or balances the equation. The symbol buttons insert into whichever EquationView last had
 * focus, and the help screen can hand back an example equation. Theme colors go into static fields
 * before the layout inflates, so EquationView can copy them. Balancing builds an EquationBalancer
 * from the focused text and its sign and catalyst flags, then writes the balancer's string form
 * back.
 */
package com.calvira.balancer;

import chemistry.EquationBalancer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;

public class MainActivity extends Activity {
    /**
     * These statics are read by EquationView.initView and PressHighlightListener.
     */
    static int primaryColor;
    static int primaryDarkColor;
    static int accentColor;

    static final int sdkVersion = Build.VERSION.SDK_INT;

    static float density = 1;
    Button parseButton;
    TextView replaceLabel;
    boolean replaceMode = false;
    /**
     * Only this last character is written when replacing. For "NA" it is 'A', which goes over the
     * character before the caret.
     */
    char lastSymbol;

    void setReplaceSymbol(String replaceSymbol){
        Log.i("MAct", "Button Change " + replaceSymbol);
        // A null argument leaves replace mode and restores the default label and color. A non-null
        // argument must not be empty.
        replaceMode = replaceSymbol != null;
        if (replaceMode) {
            lastSymbol = replaceSymbol.charAt(replaceSymbol.length() - 1);
            parseButton.setText(replaceSymbol);
            parseButton.setTextColor(accentColor);
            replaceLabel.setVisibility(View.VISIBLE);
        } else {
            parseButton.setText("配平");
            parseButton.setTextColor(Color.BLACK);
            replaceLabel.setVisibility(View.INVISIBLE);
        }

    }

    void setBalancedState(boolean balanced){
        // The label is chosen from the balanced state, and any accent color set by replace mode is
        // cleared.
        parseButton.setText(balanced ? "查看信息" : "配平");
        parseButton.setTextColor(Color.BLACK);
    }

    /**
     * Inserts at the selection start and ignores its end, so selected text is kept. For example,
     * "A→B" with the caret at 1 becomes "A·→B" with the caret at 2. A String is passed, so the
     * view's watcher restyles the result.
     */
    private void insertSymbol(String symbol){
        EquationView equationView = EquationView.focusedView;
        int selStart = equationView.getSelectionStart();
        String oldText = equationView.getText().toString();
        equationView.setText(oldText.substring(0, selStart) + symbol + oldText.substring(selStart, oldText.length()));
        equationView.setSelection(selStart + symbol.length());
    }

    /* 按钮按下时的背景色 */
    private class PressHighlightListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    view.setBackgroundColor(primaryDarkColor);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    view.setBackgroundColor(primaryColor);
                    break;
            }
            // Returns false so the click listener still receives the event.
            return false;
        }
    }

    /**
     * The theme-aware getColor is used from API 23, with a null theme. The single-argument form is
     * used below that.
     */
    @SuppressWarnings("deprecation")
    private void initColors(){
        // API 23 起使用带主题参数的 getColor()
        if (sdkVersion >= Build.VERSION_CODES.M){
            initColorsApi23();
        } else {
            Resources resources = getResources();
            primaryColor = resources.getColor(R.color.colorPrimary);
            primaryDarkColor = resources.getColor(R.color.colorPrimaryDark);
            accentColor = resources.getColor(R.color.colorAccent);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void initColorsApi23(){
        Resources resources = getResources();
        primaryColor = resources.getColor(R.color.colorPrimary, null);
        primaryDarkColor = resources.getColor(R.color.colorPrimaryDark, null);
        accentColor = resources.getColor(R.color.colorAccent, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No intent comes back when the help screen closes without a pick.
        if (data == null) return;

        String equation = data.getStringExtra("equation");

        if (equation != null && EquationView.focusedView != null) {
            EquationView.focusedView.setText(equation);
        }
    }

    static int dpToPx(float dp){
        return (int) (density * dp + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Colors and density are set before the layout inflates, so the EquationViews it creates
        // copy filled-in values.
        initColors();

        density = getResources().getDisplayMetrics().density;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        parseButton = findViewById(R.id.parse);
        parseButton.setOnTouchListener(new PressHighlightListener());
        parseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EquationView equationView = EquationView.focusedView;
                if (replaceMode){
                    int selEnd = equationView.getSelectionEnd();
                    if (selEnd > 0){
                        // The field's Editable is edited in place and passed back as a
                        // CharSequence, so the watcher restyles the new character.
                        SpannableStringBuilder str = (SpannableStringBuilder) equationView.getText();
                        str.replace(selEnd - 1, selEnd, String.valueOf(lastSymbol));
                        equationView.setText(str);
                        equationView.setSelection(selEnd);
                    }
                    setReplaceSymbol(null);
                } else if (equationView.isBalanced()) {
                    new InfoPanel(MainActivity.this, equationView);
                } else {
                    /* 初始化 balancer，如果发生错误则无法配平（弹出提示） */
                    String equStr = equationView.getText().toString();
                    try {
                        // The flags come from the latest restyle of this text. A parse failure
                        // shows an error toast, and a false result from balance shows a different
                        // one.
                        equationView.balancer = new EquationBalancer(equStr,
                                equationView.getSignFlags(), equationView.getCatalystFlags());
                        if (equationView.balancer.balance()) {
                            // Writing the balanced text triggers the watcher, which calls
                            // setBalanced(false). That is why setBalanced(true) must come after
                            // it.
                            equationView.setText(equationView.balancer.toString());
                            equationView.setBalanced(true);
                            setBalancedState(true);
                        } else {
                            Toast.makeText(getApplicationContext(), "无法配平方程式", Toast.LENGTH_SHORT).show();
                        }
                    } catch (ParseException e) {
                        Toast.makeText(getApplicationContext(), "方程式中发现错误", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Button dot = findViewById(R.id.dot);
        dot.setOnTouchListener(new PressHighlightListener());
        dot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertSymbol("·");
            }
        });

        Button ion = findViewById(R.id.ion);
        // The label is an 'M' followed by a small superscript bracket pair, matching the '^'
        // charge marker this button inserts.
        SpannableString ionStr = new SpannableString("M[]");
        ionStr.setSpan(new SuperscriptSpan(), 1, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ionStr.setSpan(new RelativeSizeSpan(0.6f), 1, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ion.setText(ionStr);
        ion.setOnTouchListener(new PressHighlightListener());
        ion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertSymbol("^");
            }
        });

        EquationPanel equationPanel = findViewById(R.id.equationPanel);
        equationPanel.setMAct(this);

        View info = findViewById(R.id.closeInfo);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View infoView = findViewById(R.id.infoView);
                infoView.setVisibility(View.INVISIBLE);
            }
        });
        Button help = findViewById(R.id.help);
        help.setOnTouchListener(new PressHighlightListener());
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                // The request code is not checked on return. Any intent carrying an equation extra
                // is applied.
                MainActivity.this.startActivityForResult(intent, 0);
            }
        });
        replaceLabel = findViewById(R.id.closeReplace);
        // Tapping the label cancels replace mode without writing anything.
        replaceLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReplaceSymbol(null);
            }
        });
    }
}
