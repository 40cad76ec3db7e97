package com.calvira.balancer;

import chemistry.EquationBalancer;
import math.Count;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the balanced equation as a grid of columns, one per term, with mass boxes kept in
 * proportion across the whole equation. Reactants go on the left of the arrow and products on the
 * right.
 */
public class InfoPanel {


    // Use pointer to eq view and activity rather than inherit
    private MainActivity activity;
    private EquationView equationView;
    // Ordered list of EquationBlocks for each side of the equation
    private List<EquationBlock> leftBlocks;
    private List<EquationBlock> rightBlocks;
    // Reference for info view group
    private FrameLayout infoFrame;
    // Container for all equation blocks
    private GridLayout equationPanel;
    // Minion Equation font
    private Typeface typeface;
    // Precision of mass readouts
    private DecimalFormat massFormat = new DecimalFormat("#0.000");

    /*
     * Constructor only passes parent activity and populates.
     */
    InfoPanel(MainActivity activity, EquationView equationView) {
        this.activity = activity;
        this.equationView = equationView;
        // Assumes at least one reactant with a nonzero coefficient, since buildPanels ends with
        // leftBlocks.get(0). That first entry is always a compound, never a plus.
        buildPanels();
    }


    /*
     * Creates the views of a single column of the info panel.
     * Accepts the unique arguments:
     *  equation - text of the equation row
     *  mass - formatted mr or molecular mass. If null, is invisible.
     *  blockText - text contents of block, or null to have no block
     *  unit - unit text, or null
     */
    private EquationBlock createBlock(String equation,
                                      String mass, String blockText, String unit) {
        // Get layout inflater object for panel creation
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Start with equation block
        EquationView equationPart = (EquationView) inflater.inflate(R.layout.info_equation_block, null);
        equationPart.setColorScheme(1);
        equationPart.setText(equation);
        // Make mass block; set visibility to invisible if mass is null
        TextView massPart = (TextView) inflater.inflate(R.layout.info_mass_block, null);
        if (mass != null) {
            massPart.setText(mass);
            massPart.setTypeface(typeface);
        } else {
            // INVISIBLE rather than GONE keeps the cell's space, so the rows of every column stay
            // aligned.
            massPart.setVisibility(View.INVISIBLE);
        }
        // Make block body consisting of numeric input and unit.
        LinearLayout blockLayout = (LinearLayout) inflater.inflate(R.layout.info_weight_block, null);
        final EditText weightPart = blockLayout.findViewById(R.id.weightBlock);
        TextView unitPart = blockLayout.findViewById(R.id.weightUnit);
        // Group the views of this column
        final EquationBlock block = new EquationBlock(equationPart, massPart, blockLayout, weightPart);
        // With no blockText, the box is removed from the layout and gets no listeners, so it never
        // becomes focused or edited. The block still holds a reference to it.
        if (blockText != null) {
            weightPart.setText(blockText);
            weightPart.setTypeface(typeface);
            // Track focus so that only the edited box drives rescaling
            weightPart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    // Only the box holding focus may drive rescaling. Other boxes treat their own
                    // text changes as output.
                    block.setFocused(hasFocus);
                }});
            // Called after every change of the text
            weightPart.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Ensure we're not just updating from editing another box
                    if (block.focused) {
                        // This listener also runs for text set by rescaleMasses, which is why the
                        // focus check above is needed.
                        try {
                            // Rescale all non-focused boxes (non in-edit, available boxes)
                            rescaleMasses(block, Double.parseDouble(s.toString()));
                        } catch (NumberFormatException ignored) {}
                        // Exception for blank or non-parseable entry leaves all boxes as-is
                    }
                }
            });
        } else {
            // Remove useless space for empty white blocks
            blockLayout.removeView(weightPart);
        }
        if (unit != null) {
            unitPart.setText(unit);
            unitPart.setTypeface(typeface);
        } else {
            unitPart.setVisibility(View.INVISIBLE);
        }
        return block;
    }


    /*
     * Removes new lines from equations to make info panel fit better.
     */
    private static String stripLineBreaks(String eqStr) {
        // Must handle both \n and \r
        StringBuilder eqBuilder = new StringBuilder(eqStr);
        int nlPlace;
        // Each pass deletes one character, so the loop continues until none are left. A "\r\n"
        // pair is removed by the two loops together.
        while ((nlPlace = eqBuilder.indexOf("\n")) >= 0) {
            eqBuilder.delete(nlPlace, nlPlace + 1);
        }
        while ((nlPlace = eqBuilder.indexOf("\r")) >= 0) {
            eqBuilder.delete(nlPlace, nlPlace + 1);
        }
        return eqBuilder.toString();
    }


    /*
     * Performs one-time setup of balance blocks.
     * Creates all the equation blocks with activity, view references and instantiates info view.
     *
     * GridLayout is used for layout. Passed to a HorizontalScrollView for actual display.
     *  Rows: y[0] = equations, y[1] = mass, y[2] = info
     *  Columns: header columns, left hand side, arrow, right hand side
     */
    private void buildPanels() {
        // Get font typeface for equations, box contents
        typeface = Typeface.createFromAsset(activity.getAssets(), "font/Minion-Equation.otf");
        // Load layout resource
        equationPanel = activity.findViewById(R.id.infoEquationPanel);
        // Clears the columns of any earlier build, since the grid is refilled each time an
        // InfoPanel is constructed.
        equationPanel.removeAllViews();
        List<EquationBalancer.Ingredient> ingredients = equationView.balancer.getIngredients();
        leftBlocks = new ArrayList<EquationBlock>();
        rightBlocks = new ArrayList<EquationBlock>();
        // Add each ingredient from equation, with pluses in between
        // It is necessary to put reactants and products on separate sides of balance, as in
        //  "H2SO4 + Na2CO3" -> "Na2SO4 + H2CO3".
        for (final EquationBalancer.Ingredient ingredient : ingredients) {
            // Terms with a zero coefficient get no column at all.
            if (ingredient.coefficient != 0) {
                // Reactants go on the left
                if (ingredient.reactant) {
                    // Add plus if list is nonempty and coefficient is positive
                    if (leftBlocks.size() > 0 && ingredient.coefficient > 0) {
                        // A plus goes only between terms and only before a positive coefficient. A
                        // negative coefficient gets none.
                        leftBlocks.add(createBlock("+", null, null, null));
                    }
                    double mr = ingredient.compound.getMass();
                    if (mr > 0.0) {
                        // Boxes start at massFormat.format(0), which is "0.000".
                        EquationBlock thisBlock = createBlock(
                                stripLineBreaks(ingredient.compound.formatTerm(new Count(ingredient.coefficient), false)),
                                massFormat.format(mr), massFormat.format(0),
                                "g"
                        );
                        // This is the proportion base for rescaling. For example, mr 18.000 with
                        // coefficient 2 gives a mass of 36.0.
                        thisBlock.setMass(mr * ingredient.coefficient);
                        leftBlocks.add(thisBlock);
                    } else {
                        leftBlocks.add(createBlock(stripLineBreaks(ingredient.compound.formatTerm(new Count(ingredient.coefficient), false)),
                                null, null, null));
                    }
                } else { // Products go on the right
                    if (rightBlocks.size() > 0 && ingredient.coefficient > 0) {
                        rightBlocks.add(createBlock("+", null, null, null));
                    }
                    double mr = ingredient.compound.getMass();
                    if (mr > 0.0) {
                        EquationBlock thisBlock = createBlock(
                                stripLineBreaks(ingredient.compound.formatTerm(new Count(ingredient.coefficient), false)),
                                massFormat.format(mr), massFormat.format(0),
                                "g"
                        );
                        thisBlock.setMass(mr * ingredient.coefficient);
                        rightBlocks.add(thisBlock);
                    } else {
                        rightBlocks.add(
                                createBlock(stripLineBreaks(ingredient.compound.formatTerm(new Count(ingredient.coefficient), false)),
                                        null, null, null)
                        );
                    }
                }
            }
        }
        // List for all blocks including leftmost column and RHS/LHS divider
        List<EquationBlock> allBlocks = new ArrayList<EquationBlock>();
        // Header columns labelling the Mr and mass rows
        allBlocks.add(createBlock("", "Mr", null, "m"));
        // The header column labels the mass and box rows and comes before the left side, so column
        // 0 is never a term.
        allBlocks.add(createBlock("", "=", null, "="));
        allBlocks.addAll(leftBlocks);
        // Arrow indicating LHS, RHS
        allBlocks.add(createBlock("\u2192", null, null, null));
        allBlocks.addAll(rightBlocks);
        // Add all required objects to GridLayout!
        equationPanel.setRowCount(3); // Three rows: equation, Mr, mass
        // One grid column per block, in order: header columns, left side, arrow, right side.
        equationPanel.setColumnCount(allBlocks.size());
        // Interior and exterior margins for pieces
        int padH = MainActivity.dpToPx(8);
        int padV = MainActivity.dpToPx(12);
        for (int col = 0; col < allBlocks.size(); col++) {
            EquationBlock colBlock =
                    allBlocks.get(col);
            for (int row = 0; row < 3; row++) {
                GridLayout.Spec rowSpec = GridLayout.spec(row);
                GridLayout.Spec colSpec = GridLayout.spec(col);
                GridLayout.LayoutParams gridLoc =
                        new GridLayout.LayoutParams(rowSpec, colSpec);
                gridLoc.setMargins(padH, 0, padH, padV);
                View child = null;
                switch (row) {
                    case 0:
                        child = colBlock.equationView;
                        break;
                    case 1:
                        child = colBlock.massView;
                        break;
                    default:
                        child = colBlock.blockLayout;
                        break;
                }
                // Every block adds exactly three children, one per row. That is why empty parts
                // stay in the grid, invisible or without their box.
                equationPanel.addView(child, gridLoc);
            }
        }
        // Show the info view
        infoFrame = activity.findViewById(R.id.infoView);
        infoFrame.setVisibility(View.VISIBLE);
        // Consume all touch events so that touches don't make their way to underlying (hidden)
        //  views.
        infoFrame.setOnTouchListener(new View.OnTouchListener() {
                // Returning true marks every touch as handled.
                public boolean onTouch(View view, MotionEvent motionEvent) { return true; }});
        // Scroll the equation to the far left
        final HorizontalScrollView scroll = activity.findViewById(R.id.infoScroll);
        // Post the scroll so that it runs after layout
        scroll.post(new Runnable(){
            public void run() {
                scroll.fullScroll(View.FOCUS_UP);
            }
        });
        // Make blocks in first mass box have focus
        leftBlocks.get(0).weightInput.requestFocus();
    }


    /*
     * Called from afterTextChanged listener of blocks. Edit the rest of the numbers on each side
     *  to maintain proportionality with the prescribed mass.
     */
    private void rescaleMasses(EquationBlock ignoreBlock, double newMass) {
        // Blocks that never received setMass keep the default 0.
        if (ignoreBlock.mass == 0) {
            // Avoid division by zero
            return;
        }
        // Every box's mass is mr times coefficient, so one ratio scales them all. For example, if
        // the edited block has mass 50 and 100 is typed, the ratio is 2, and a block of mass 30
        // shows "60.000".
        double massRatio = newMass / ignoreBlock.mass;
        // setText below fires afterTextChanged on the other boxes too. Their focused flag is
        // false, so they return without rescaling again, which prevents a loop. Blocks whose mass
        // is not above 0 are skipped: pluses, the arrow, headers, massless compounds and
        // negative-coefficient terms.
        for (EquationBlock leftBlock : leftBlocks) {
            // Skip the edited box and blocks without mass
            if (!leftBlock.focused && leftBlock.mass > 0)
                leftBlock.weightInput.setText(
                        massFormat.format(leftBlock.mass * massRatio));
        }
        for (EquationBlock rightBlock : rightBlocks) { // Same as above
            if (!rightBlock.focused && rightBlock.mass > 0)
                rightBlock.weightInput.setText(
                        massFormat.format(rightBlock.mass * massRatio));
        }
    }



    /**
     * One column of the grid. equationView, massView and blockLayout fill rows 0, 1 and 2. mass
     * stays 0 unless setMass is called, which marks the block as not scalable.
     */
    class EquationBlock {
        View equationView;
        View massView;
        View blockLayout; // View for weight block or space thereof
        EditText weightInput;
        boolean focused;
        double mass; // All fields entered are proportional to this one

        /*
         * Constructor accepts the views of each field in the block.
         */
        EquationBlock(View newEquationView,
                      View newMassView,
                      View newBlockLayout,
                      EditText newWeightInput) {
            equationView = newEquationView;
            massView = newMassView;
            blockLayout = newBlockLayout;
            weightInput = newWeightInput;
            focused = false;
        }

        void setMass(double newMass) {
            mass = newMass;
        }

        void setFocused(boolean newFocused) {
            focused = newFocused;
        }
    }
}
