/*
 * Shows one themed button for each distinct document filter, laid out left to right, and hides
 * them all when there is fewer than two. Tapping a button selects it, recolours every button for
 * its selected or normal state, and fires control event 2 through the shared EventManager, so
 * listeners registered with addActionForControlEvents hear about it. _filters and _filterButtons
 * are parallel lists appended together, so one index names both a button and its filter. The
 * selected button's position in that list is the current filter index, and documentsForFilterIndex
 * applies the filter at an index to the document manager's full document list.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v7.view.ContextThemeWrapper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class PPFilterToolbar extends RelativeLayout implements PPDocumentPickerFilterManager {
    private Button _pickerSelector;
    /**
     * Kept in step with _filterButtons: only addFilter appends, and it always appends to both, so
     * index i in each refers to the same filter.
     */
    private ArrayList _filters;
    private ArrayList _filterButtons;
    /**
     * Null until a button is selected, in which case currentFilterIndex returns -1.
     */
    private Button _selectedItem;
    /**
     * Holds the target and action pairs registered through the Control methods and dispatches to
     * them.
     */
    private Control.EventManager em = new Control.EventManager(this);

    public PPFilterToolbar(Context context) {
        super(context);
        initToolbar();
    }

    public PPFilterToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initToolbar();

    }

    public PPFilterToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initToolbar();
    }

    private void initToolbar() {
        // Layout previews run without the app started, so the application context is set up for
        // the view first.
        if (this.isInEditMode()) {
            Application.initialiseInEditModeForView(this);
        }
        _filters = new ArrayList();
        _filterButtons = new ArrayList();
    }

    @Override
    public void addFilter(PPDocumentFilter filter) {
        // Filters are told apart by display name; a second filter with the same name is silently
        // ignored and the first one is kept.
        for (PPDocumentFilter f : (ArrayList<PPDocumentFilter>) _filters) {
            if (f.displayName().equals(filter.displayName()))
                return;
        }
        Context context = Application.context();
        // The themed wrapper gives the button the PickerFilterButton style, whose background
        // setButtonBackgroundColor expects on API 21 and above.
        Button button = new Button(new ContextThemeWrapper(context, R.style.PickerFilterButton), null, 0);
        button.setText(filter.displayName());
        button.setGravity(Gravity.CENTER);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedItem((Button) v);
            }
        });
        formatFilterButton(button);
        _filterButtons.add(button);
        _filters.add(filter);
        addView(button);

        // Every button is laid out again after each add, so visibility updates when the count goes
        // from one to two.
        placeFilterButtons();
    }

    void placeFilterButtons() {
        int visibility = View.VISIBLE;
        // A single filter shows no tab.
        if (_filterButtons.size() <= 1) {
            visibility = View.GONE;
        }
        PPTheme theme = PPTheme.currentTheme();
        // The x position starts at the theme's outer gutter and grows as each button is placed.
        Point lastCenter = new Point(theme.outerGutter(), 0.0f);
        float spacing = theme.buttonSpacing();
        // Width is capped at a display-scaled 130; padding is 12 scaled units for each side, 24 in
        // total.
        float maxButtonWidth = theme.scaleToDisplaySize(130.0f);
        float padding = 2.0f * theme.scaleToDisplaySize(12.0f);

        for (Object b : _filterButtons) {
            Button button = (Button) b;
            button.setVisibility(visibility);
            button.setPadding(0, 0, 0, 0);

            Size bSize = PPStringUtils.stringSizeWithFont(button.getText().toString(),
                    new Font(button.getTypeface(), button.getTextSize()),
                    new Size(1000, 1000));
            if (bSize.width > maxButtonWidth) {
                bSize.width = maxButtonWidth;
            }

            // Width is the capped text width plus both paddings, and height is twice the text
            // height; for example, text 80 wide with 24 padding gives a frame 104 wide.
            Rect frame = new Rect(lastCenter.x, getHeight() - bSize.height + theme.buttonSpacing(), bSize.width + padding, bSize.height * 2);
            frame.origin.y = 0;

            ViewUtils.setViewFrame(button, frame);
            // Moves past this button by its width plus the theme spacing, so the next button sits
            // to its right.
            lastCenter.x += button.getWidth() + spacing;

        }
    }

    /**
     * Applies the tab font, text colour, background and highlight colour from the current theme,
     * then returns the text size measured with that font.
     */
    Size formatFilterButton(Button button) {
        PPTheme theme = PPTheme.currentTheme();
        Font f = theme.fontForKey("Picker.FilterTabs.Font");
        button.setTypeface(f.typeface);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, f.size);
        button.setTextColor(theme.colorForKey("Picker.FilterTabs.TextColor"));
        setButtonBackgroundColor(button, theme.colorForKey("Picker.FilterTabs.BackgroundColor"));
        button.setHighlightColor(theme.colorForKey("Picker.FilterTabs.SelectionTextColor"));

        button.setGravity(Gravity.CENTER);
        Size size = StringUtils.stringSizeWithFont(button.getText().toString(), f, new Size(1000, 1000));

        return size;
    }

    public void setSelectedItem(Button b) {
        // Selecting the button that is already selected changes nothing and fires no event.
        if (b != _selectedItem) {
            _selectedItem = b;
            PPTheme theme = PPTheme.currentTheme();
            for (Object item : _filterButtons) {
                Button button = (Button) item;
                if (button == _selectedItem) {
                    button.setTextColor(theme.colorForKey("Picker.FilterTabs.SelectionTextColor"));
                    setButtonBackgroundColor(button, theme.colorForKey("Picker.FilterTabs.SelectionBackgroundColor"));
                } else {
                    button.setTextColor(theme.colorForKey("Picker.FilterTabs.TextColor"));
                    setButtonBackgroundColor(button, theme.colorForKey("Picker.FilterTabs.BackgroundColor"));
                }
            }
            // Fired only after all buttons are recoloured, so listeners see the finished state.
            sendActionsForControlEvents(2);
        }
    }

    public int currentFilterIndex() {
        // indexOf returns -1 while nothing is selected or the button is not in the list.
        return _filterButtons.indexOf(_selectedItem);
    }

    public PPDocumentFilter currentFilter() {
        int i = currentFilterIndex();
        // The range check turns -1, or any index past the end, into a null result.
        if (i >= 0 && i < _filters.size()) {
            return ((PPDocumentFilter) _filters.get(i));
        } else {
            return null;
        }
    }

    public void setCurrentFilterIndex(int idx) {
        // An out-of-range index is ignored, and the current selection stays as it was.
        if (idx >= 0 && idx < _filterButtons.size()) {
            setSelectedItem((Button) _filterButtons.get(idx));
        }
    }

    public ArrayList documentsForFilterIndex(int idx) {
        if (idx >= 0 && idx < _filters.size()) {
            // The filter is applied afresh on every call to the manager's current documents.
            return ((PPDocumentFilter) _filters.get(idx)).applyToDocuments(DocumentManager.sharedManager().documents());
        } else {
            return new ArrayList();
        }
    }

    // There are two complications to setting a custom button background color:
    // 1. API level 1-20: Just call setBackgroundColor with the new color
    // 2. API level 21+: The setBackgroundColor assigns the color directly as a solid fill with square edges, so instead we need to
    // find the button's GradientDrawable and assign the color filter to it
    @SuppressWarnings("unchecked")
    private void setButtonBackgroundColor(Button button, int backgroundColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The casts assume the styled background is a RippleDrawable that contains an
            // InsetDrawable layer with id buttonBackground wrapping a GradientDrawable; any other
            // structure fails here.
            RippleDrawable ripple = (RippleDrawable) button.getBackground();
            InsetDrawable insetDrawable = (InsetDrawable) ripple.findDrawableByLayerId(R.id.buttonBackground);
            GradientDrawable gradientDrawable = (GradientDrawable) insetDrawable.getDrawable();
            // SRC_ATOP tints only the shape's own pixels, so its rounded outline is kept.
            gradientDrawable.setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP));
        } else {
            button.setBackgroundColor(backgroundColor);
        }
    }

    public void addActionForControlEvents(Object target,
                                          String action,
                                          int controlEvents) {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    public void removeActionForControlEvents(Object target,
                                             String action,
                                             int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    public void sendActionsForControlEvents(int controlEvents) {
        // Reports this toolbar as the sender; sendActionsForControlEvent lets the caller name a
        // different sender.
        em.sendActionsForControlEvents(controlEvents, this);
    }

    public void sendActionsForControlEvent(int controlEvents, Object sender) {
        em.sendActionsForControlEvents(controlEvents, sender);
    }

}
