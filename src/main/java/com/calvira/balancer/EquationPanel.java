/*
 * Vertical panel of equation rows: a divider line, a container that holds EquationLayout rows, and
 * a "+" button that appends a new row. Each row gets a back reference to this panel so it can
 * reach the activity stored by setMAct; a row's close button calls removeEquation, which keeps at
 * least one row and moves focus after a removal.
 */
package com.calvira.balancer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class EquationPanel extends LinearLayout
{
    LinearLayout layoutContainer;
    Context context;
    MainActivity activity;

    public EquationPanel(Context context) {
        super(context);
        init(context);
    }

    public EquationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public EquationPanel (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        this.context = context;
        // A 1dp line with 6dp side and top margins and no bottom margin, so the container sits
        // right under it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.dpToPx(1.0F));
        int margin = MainActivity.dpToPx(6.0F);
        lp.setMargins(margin, margin, margin, 0);
        View firstLine = new View(context);
        firstLine.setLayoutParams(lp);
        firstLine.setBackgroundColor(MainActivity.primaryDarkColor);
        addView(firstLine);

        layoutContainer = new LinearLayout(context);
        layoutContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layoutContainer.setOrientation(LinearLayout.VERTICAL);
        addView(layoutContainer);

        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END;
        Button addButtonView = new Button(context);
        addButtonView.setText("+");
        addButtonView.setTextSize(20);
        addButtonView.setTextColor(MainActivity.primaryDarkColor);
        addButtonView.setLayoutParams(lp);
        addButtonView.setBackgroundColor(Color.TRANSPARENT);
        addButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEquation();
            }
        });
        addView(addButtonView);
        // Called last because addEquation needs layoutContainer; the panel therefore starts with
        // one row.
        this.addEquation();
    }

    void addEquation()
    {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Inflated without a parent, so the row's root layout attributes from XML are not applied;
        // the container supplies default layout params on addView.
        final EquationLayout layout = (EquationLayout)inflater.inflate(R.layout.equation_layout_layout, null);
        layout.setFatherPanel(this);
        layoutContainer.addView(layout);
        layout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeEquation(layout);
            }
        });
        EquationView view = layout.findViewById(R.id.equationView);
        view.setFatherLayout(layout);
        view.setArrowShown(true);
        // The new row's view takes focus with the cursor at the start.
        view.requestFocus();
        view.setSelection(0);
    }

    void removeEquation(EquationLayout ll)
    {
        int cnt = layoutContainer.getChildCount();
        // With one row left, the row is kept and its text reset to "→"; with none, a fresh row is
        // added.
        if (cnt == 0)
            addEquation();
        else if (cnt == 1)
        {
            ((EquationView)layoutContainer.getChildAt(0).findViewById(R.id.equationView)).setText("→");
        }
        else
        {
            int index = layoutContainer.indexOfChild(ll);
            boolean focused = ll.focused;
            layoutContainer.removeView(ll);
            // If the removed row had focus, the row above it takes focus, and removing the first
            // row leaves no row asked to take focus; otherwise the view held in
            // EquationView.focusedView asks for focus again.
            if (focused)
            {
                if (index > 0)
                    layoutContainer.getChildAt(index - 1).findViewById(R.id.equationView).requestFocus();
            }
            else
                EquationView.focusedView.requestFocus();
        }
    }

    void setMAct(MainActivity act)
    {
        activity = act;
    }
}
