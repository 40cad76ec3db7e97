/*
 * Drives the real activity under Robolectric through its buttons and rows, and checks the
 * resulting text, spans, labels, toasts and visibility. EquationView.focusedView names the row
 * being edited. The parse button's label tracks the state: 配平 before balancing, a capital-letter
 * offer while one is pending, and 查看信息 once the focused row is balanced. A fresh activity is built
 * before every test, so no row or focus carries over.
 */
package com.calvira.balancer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its launcher does, MainActivity, and runs each job as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private Button parse;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the initial row exists
        // and has focus.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        parse = activity.findViewById(R.id.parse);
    }

    private ViewGroup rows() {
        // The rows sit in the panel's layoutContainer, not directly in the panel, whose last child
        // is the add button.
        return ((EquationPanel) activity.findViewById(R.id.equationPanel)).layoutContainer;
    }

    private static void type(EquationView view, String keys) {
        // Inserts one character at a time at the cursor, so the row reacts to each keystroke as it
        // would to typing.
        for (char c : keys.toCharArray())
            view.getText().insert(view.getSelectionStart(), String.valueOf(c));
    }

    private static boolean spanned(EquationView view, int index, Class<?> kind) {
        return ((Spanned) view.getText()).getSpans(index, index + 1, kind).length > 0;
    }

    /**
     * Works on whichever row has focus, so tests that add rows balance the newest one.
     */
    private EquationView balance(String equation) {
        EquationView row = EquationView.focusedView;
        row.setText(equation);
        parse.performClick();
        return row;
    }

    @Test
    public void startShowsOneArrowRowAndTheKeypad() {
        assertEquals(1, rows().getChildCount());
        assertSame(rows().getChildAt(0).findViewById(R.id.equationView), EquationView.focusedView);
        // A new row holds only the arrow, and typing goes in before it.
        assertEquals("→", EquationView.focusedView.getText().toString());
        assertEquals("配平", parse.getText().toString());
        assertEquals("·", ((Button) activity.findViewById(R.id.dot)).getText().toString());
        assertEquals("M[]", ((Button) activity.findViewById(R.id.ion)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.infoView).getVisibility());
    }

    @Test
    public void typingRestylesTheRow() {
        EquationView row = EquationView.focusedView;
        // Lower-case letters become symbols: "h2o" shows as H2O, with the digit at index 1
        // subscripted.
        type(row, "h2o");
        assertEquals("H2O→", row.getText().toString());
        assertTrue(spanned(row, 1, SubscriptSpan.class));
        row.setText("→");
        row.setSelection(0);
        // A typed '^' shows as '`' until a sign follows. It then becomes "^+", with the sign at
        // index 3 superscripted.
        type(row, "na^");
        assertEquals("Na`→", row.getText().toString());
        type(row, "+");
        assertEquals("Na^+→", row.getText().toString());
        assertTrue(spanned(row, 3, SuperscriptSpan.class));
    }

    @Test
    public void aSecondLetterOffersTheCapitalForm() {
        EquationView row = EquationView.focusedView;
        type(row, "Co");
        assertEquals("Co→", row.getText().toString());
        // A two-letter symbol makes the button offer its all-capital form. Clicking it rewrites
        // the text and restores the 配平 label.
        assertEquals("CO", parse.getText().toString());
        parse.performClick();
        assertEquals("CO→", row.getText().toString());
        assertEquals("配平", parse.getText().toString());

        type(row, "+Me");
        assertEquals("ME", parse.getText().toString());
        // closeReplace declines the offer, leaving "Me" as typed and restoring the label.
        activity.findViewById(R.id.closeReplace).performClick();
        assertEquals("CO+Me→", row.getText().toString());
        assertEquals("配平", parse.getText().toString());
    }

    @Test
    public void keypadInsertsAtTheCursor() {
        EquationView row = EquationView.focusedView;
        row.setText("CuSO45H2O→");
        row.setSelection(5);
        // The dot key inserts "·" at the cursor, index 5.
        activity.findViewById(R.id.dot).performClick();
        assertEquals("CuSO4·5H2O→", row.getText().toString());
        row.setSelection(2);
        // The ion key inserts '`' at index 2 and moves the cursor past it to 3.
        activity.findViewById(R.id.ion).performClick();
        assertEquals("Cu`SO4·5H2O→", row.getText().toString());
        assertEquals(3, row.getSelectionStart());
    }

    @Test
    public void balanceWritesTheResultAndMarksTheRow() {
        // Balancing rewrites the row with its coefficients, shows the balanced mark and turns the
        // button into the info action.
        EquationView row = balance("H2+O2→H2O");
        assertEquals("2H2+O2→2H2O", row.getText().toString());
        TextView sign = rows().getChildAt(0).findViewById(R.id.balanced_sign);
        assertEquals(View.VISIBLE, sign.getVisibility());
        assertEquals("已配平", sign.getText().toString());
        assertEquals("查看信息", parse.getText().toString());

        // Any edit resets the label, so the next click balances again. With two free columns the
        // mark reads 多解.
        row.setText("H2+O2→H2O+H2O2");
        assertEquals("配平", parse.getText().toString());
        parse.performClick();
        assertEquals("多解", sign.getText().toString());
    }

    @Test
    public void errorsShowToasts() {
        // An unknown symbol and an equation that cannot be balanced raise different toasts, and
        // neither changes the label.
        balance("H2+Xq→H2O");
        assertEquals("方程式中发现错误", ShadowToast.getTextOfLatestToast());
        balance("H2→O2");
        assertEquals("无法配平方程式", ShadowToast.getTextOfLatestToast());
        assertEquals("配平", parse.getText().toString());
    }

    @Test
    public void infoShowsMassesAndRescalesThem() {
        balance("H2+O2→H2O");
        // A second click, now labelled 查看信息, opens the info panel.
        parse.performClick();
        View info = activity.findViewById(R.id.infoView);
        assertEquals(View.VISIBLE, info.getVisibility());
        GridLayout grid = activity.findViewById(R.id.infoEquationPanel);
        // header columns, H2, +, O2, arrow, H2O
        assertEquals(7, grid.getColumnCount());
        // After the six header children, each column takes three consecutive children: its text,
        // its molar mass, and its weight field. That puts H2 at 6–8, the '+' at 9–11, O2 at 12–14,
        // the arrow at 15–17 and H2O at 18–20.
        assertEquals("2H2", ((EditText) grid.getChildAt(6)).getText().toString());
        assertEquals("2.016", ((TextView) grid.getChildAt(7)).getText().toString());
        EditText hydrogen = grid.getChildAt(8).findViewById(R.id.weightBlock);
        EditText oxygen = grid.getChildAt(14).findViewById(R.id.weightBlock);
        EditText water = grid.getChildAt(20).findViewById(R.id.weightBlock);
        assertEquals("31.998", ((TextView) grid.getChildAt(13)).getText().toString());
        assertTrue(hydrogen.hasFocus());
        // 4.032 g is 2 × 2.016, one balanced batch. So O2 gets 1 × 31.998 and H2O 2 × 18.015 =
        // 36.030.
        hydrogen.setText("4.032");
        assertEquals("31.998", oxygen.getText().toString());
        assertEquals("36.030", water.getText().toString());
        activity.findViewById(R.id.closeInfo).performClick();
        assertEquals(View.INVISIBLE, info.getVisibility());
    }

    @Test
    public void rowsAreAddedFocusedAndRemoved() {
        EquationView first = EquationView.focusedView;
        first.setText("H2→");
        LinearLayout panel = activity.findViewById(R.id.equationPanel);
        // The panel's last child is the add-row button.
        panel.getChildAt(panel.getChildCount() - 1).performClick();
        assertEquals(2, rows().getChildCount());
        View second = rows().getChildAt(1);
        assertSame(second.findViewById(R.id.equationView), EquationView.focusedView);
        int accent = activity.getResources().getColor(R.color.colorAccent, null);
        // Only the focused row's border takes the accent color.
        assertEquals(accent, ((ColorDrawable) second.findViewById(R.id.border).getBackground()).getColor());
        assertNotEquals(accent, ((ColorDrawable) rows().getChildAt(0).findViewById(R.id.border).getBackground()).getColor());

        balance("H2+O2→H2O");
        assertEquals("查看信息", parse.getText().toString());
        // Moving focus to the unbalanced first row sets the label back to 配平.
        first.requestFocus();
        assertEquals("配平", parse.getText().toString());

        // Closing the focused row hands focus to the remaining one.
        second.findViewById(R.id.close).performClick();
        assertEquals(1, rows().getChildCount());
        assertSame(first, EquationView.focusedView);
        // The only row is never removed; its close button resets it to the bare arrow.
        rows().getChildAt(0).findViewById(R.id.close).performClick();
        assertEquals(1, rows().getChildCount());
        assertEquals("→", first.getText().toString());
    }

    @Test
    public void helpSampleComesBackIntoTheFocusedRow() {
        activity.findViewById(R.id.help).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());

        // Starts HelpActivity with the same intent, so it runs as the launch would.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        assertEquals("使用帮助", ((TextView) help.findViewById(R.id.title)).getText().toString());
        ViewGroup text = help.findViewById(R.id.helptext);
        EquationView sample = null;
        for (int i = 0; i < text.getChildCount() && sample == null; i++)
            if (text.getChildAt(i) instanceof EquationView)
                sample = (EquationView) text.getChildAt(i);
        String equation = sample.getText().toString();
        // Clicking a sample finishes the help screen with RESULT_OK and an intent that carries the
        // equation.
        sample.performClick();
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());

        // Delivering that result back to MainActivity writes the sample into the focused row.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(help).getResultIntent());
        assertEquals(equation, EquationView.focusedView.getText().toString());
    }
}
