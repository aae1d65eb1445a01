package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.PPStringUtils;

/**
 * Covers a page the reader may not read: a blurred snapshot of the page under a panel with its
 * title, authors and summary, and the ways to read it (subscribe, or buy the issue). While it is
 * visible the pager under it takes no touches.
 */
public class PaywallView extends RelativeLayout {
    /** The snapshot is shrunk by this factor and stretched back, which blurs it. */
    private static final int BLUR_FACTOR = 8;

    private Document        _document;
    /**
     * -1 matches no pane, so the first setPaneNumber with any other number clears the snapshot.
     */
    private int             _paneNumber = -1;
    private ImageView       _snapshotView;
    private Label           _titleLabel;
    private Label           _authorsLabel;
    private Label           _summaryLabel;
    private Button          _subscribeButton;
    private Button          _buyButton;

    private final OnClickListener _onClick = new OnClickListener() {
        public void onClick(View v) {
            // Only the buy button buys; every other view with this listener, the subscribe button,
            // opens subscribing.
            if (v == _buyButton)
                PPDocumentUtils.buyDocument(_document);
            else
                ((AppDelegate) Application.delegate()).showSubscribe();
        }
    };

    public PaywallView(Context context) {
        super(context);
        PPTheme theme = PPTheme.currentTheme();
        // Taps on the paywall stay on it and do not reach the page under it.
        setClickable(true);

        _snapshotView = new ImageView(context);
        _snapshotView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(_snapshotView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Math.round(theme.outerGutter());
        panel.setPadding(padding, padding, padding, padding);
        // Without a themed colour the panel is white at alpha 0xdd (about 87% opaque), so the
        // blurred page shows faintly through.
        int background = theme.colorForKey("Paywall.BackgroundColor", 0xddffffff);
        panel.setBackgroundColor(background);

        _titleLabel = label(panel, "Title", 20f, background);
        _authorsLabel = label(panel, "Authors", 13f, background);
        _summaryLabel = label(panel, "Summary", 15f, background);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(buttons);
        _subscribeButton = button(buttons, PPStringUtils.getLocalizedString("pugpig_button_subscribe", "Subscribe"));
        _buyButton = button(buttons, PPStringUtils.getLocalizedString("pugpig_button_docpicker_requiresauthorisation", "Buy"));

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(panel, lp);
    }

    /** A label styled from "Paywall.<name>.Font" and ".TextColor"; hidden while it has no text. */
    private Label label(LinearLayout panel, String name, float size, int background) {
        PPTheme theme = PPTheme.currentTheme();
        Label label = new Label(getContext());
        label.setFont(theme.fontForKey("Paywall." + name + ".Font", size));
        // The text colour is chosen against the panel's background, which is why every label is
        // given it.
        label.setTextColor(PPTheme.colorForBackgroundColor(theme.colorForKey("Paywall." + name + ".TextColor"), background));
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        // Hidden until setText gives it a non-empty string, so an empty label takes no room in the
        // panel.
        label.setVisibility(GONE);
        panel.addView(label);
        return label;
    }

    private Button button(LinearLayout row, String title) {
        Button button = new Button(getContext());
        button.setText(title);
        button.setOnClickListener(_onClick);
        row.addView(button);
        return button;
    }

    private static void setText(Label label, String text) {
        label.setText(text);
        // Null and "" both hide the label.
        label.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    /** Room at the top for a toolbar that overlays the content. */
    public void setMarginTop(int marginTop) {
        setPadding(getPaddingLeft(), marginTop, getPaddingRight(), getPaddingBottom());
    }

    /**
     * The issue the paywall is for: buying is offered while it requires a purchase not yet made,
     * subscribing when a subscription can be bought.
     */
    public void setDocument(Document document) {
        _document = document;
        // A null document hides the buy button, so the buy click is never reached without a
        // document.
        _buyButton.setVisibility(document != null && document.requiresAuthorisation() && !document.isPurchased() ? VISIBLE : GONE);
        // Subscribing depends only on the purchases manager, not on the document.
        _subscribeButton.setVisibility(PPPurchasesManager.sharedManager().canBuySubscription() ? VISIBLE : GONE);
    }

    /** A different pane drops the snapshot of the one before, until its own arrives. */
    public void setPaneNumber(int paneNumber) {
        if (paneNumber != _paneNumber) {
            _paneNumber = paneNumber;
            // Clearing at once keeps the previous pane's picture from showing over the new one.
            setSnapshot(null);
        }
    }

    public void setTitle(String title) {
        setText(_titleLabel, title);
    }

    /** Heads the title with its section: {section, title}; without a section the title stays as it is. */
    public void setFormattedIntentInfo(String[] info) {
        // info must not be null, and once it has a section it needs a second element. With the
        // default format, {"News", "Budget"} gives "News   |   Budget".
        if (info[0] != null && info[0].length() > 0)
            setText(_titleLabel, String.format(PPStringUtils.getLocalizedString("pugpig_paywall_intent", "%1$s   |   %2$s"),
                    info[0], info[1] == null ? "" : info[1]));
    }

    public void setAuthors(String authors) {
        setText(_authorsLabel, authors);
    }

    public void setSummary(String summary) {
        setText(_summaryLabel, summary);
    }

    public void setSnapshot(Bitmap snapshot) {
        // The copy is 1/8 of each side, e.g. 1080x1920 gives 135x240, and CENTER_CROP stretches it
        // back. Sides under 8 pixels stay at 1. Filtering smooths the shrink.
        _snapshotView.setImageBitmap(snapshot == null ? null : Bitmap.createScaledBitmap(snapshot,
                Math.max(1, snapshot.getWidth() / BLUR_FACTOR), Math.max(1, snapshot.getHeight() / BLUR_FACTOR), true));
    }

    public void layoutSubviews() {
        // Only asks for a new layout and redraw; nothing is placed here.
        requestLayout();
        invalidate();
    }

    /** The pager takes touches only while the paywall is not shown over it. */
    public void setWebViewUserInteraction(PagedDocControlEx pagedDocControl) {
        if (pagedDocControl != null)
            pagedDocControl.setUserInteractionEnabled(getVisibility() != VISIBLE);
    }
}
