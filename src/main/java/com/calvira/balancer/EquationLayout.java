/*
 * One equation row: it shows or hides a balanced marker, colours its border by focus, and forwards
 * symbol and balance changes to the activity through its parent EquationPanel. Each forward is
 * skipped until both the panel and its activity are set.
 */
package com.calvira.balancer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EquationLayout extends LinearLayout
{
    private EquationPanel fatherPanel;
    private View border;

    boolean focused = false;
    private boolean balanced = false;
    private TextView balancedSign;

    public EquationLayout(Context context) {
        super(context);
    }

    public EquationLayout(Context context, AttributeSet attributeSet)  { super(context, attributeSet); }

    public EquationLayout(Context context, AttributeSet attributeSet, int defStyle) { super(context, attributeSet, defStyle); }

    public void updateButton(String s)
    {
        Log.i("Equation Layout", "Button Change " + s);
        if (fatherPanel == null || fatherPanel.activity == null)
            return;
        fatherPanel.activity.setReplaceSymbol(s);
    }

    public void setBalanced(boolean balanced)
    {
        this.balanced = balanced;

        // Child views are looked up on first use rather than in the constructors, since during
        // inflation the children are attached after this view is constructed.
        if (balancedSign == null)
            balancedSign = findViewById(R.id.balanced_sign);
        if (balancedSign != null)
            balancedSign.setVisibility(balanced ? VISIBLE : INVISIBLE);
        if (fatherPanel == null || fatherPanel.activity == null)
            return;
        fatherPanel.activity.setBalancedState(this.balanced);
    }

    public void setBalancedSign(boolean multiSolution)
    {
        // Changes the text only once setBalanced has found the sign view.
        if (balancedSign != null)
            balancedSign.setText(multiSolution ? "多解" : "已配平");
    }

    void setFatherPanel(EquationPanel panel)
    {
        fatherPanel = panel;
    }

    void setIsFocused(boolean focused)
    {
        this.focused = focused;
        if (border == null)
            border = findViewById(R.id.border);
        if (border != null)
            border.setBackgroundColor(focused ? MainActivity.accentColor : MainActivity.primaryDarkColor);
        if (fatherPanel == null || fatherPanel.activity == null)
            return;
        // Reports this row's stored balance state, so the activity reflects the row that last
        // gained focus.
        fatherPanel.activity.setBalancedState(this.balanced);
    }

}
