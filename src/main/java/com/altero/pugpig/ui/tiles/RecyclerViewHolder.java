/*
 * Binds one table-of-contents section row, made of a themed title header with expand and drag
 * icons above a horizontal strip of article cards, and animates that strip open or closed. The
 * constructor applies theme colours and fonts once. bindData recolours the row and rebuilds the
 * cards only when the holder receives a different section; otherwise it just resyncs the
 * selection. It also records a pending edit-mode transition, but it starts no animation itself.
 * Expansion runs in updateSectionState, which fires when the scroll view attaches to a window or
 * the header is clicked, and each animation ends in finishedExpanding, which completes the
 * edit-mode transition and swaps the icons.
 */
package com.altero.pugpig.ui.tiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

/**
 * Used to display a single section, with all of its articles
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    private TextView sectionTitle;
    private ImageView expandImage;
    private ImageView dragImage;
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout linearLayout;

    public static PPUniquePageToken selectedArticleToken = null; // shared by all holders, so the selection survives rebinding
    private RecyclerViewDelegate recyclerViewDelegate; // used to communicate back with the contentsActivity
    /**
     * Tracks whether the scroll view is in a window; updateSectionState does nothing while this is
     * false.
     */
    private boolean isAttached = false;
    /**
     * True from the start of animateSection until finishedExpanding runs; while it is set, header
     * clicks are ignored and updateSectionState reschedules itself instead of animating.
     */
    private boolean isExpanding = false;
    /**
     * Set only by a header click; while it is false, every icon and section animation gets
     * duration 0, so rebinding or reattaching snaps straight to the final state; finishedExpanding
     * clears it.
     */
    private boolean isClick = false;
    /**
     * Enabling and Disabling are pending transitions set by bindData; finishedExpanding turns them
     * into Enabled and Disabled and shows or hides the drag icon to match.
     */
    private enum EditModeState
    {
        Disabled,
        Enabled,
        Enabling,
        Disabling
    }
    private EditModeState editModeState = EditModeState.Disabled;

    private Section section = null;
    private int sectionBackgroundColor = PPColorUtils.NO_COLOR_PROVIDED; // the theme background color, used if the section does not have its own

    public RecyclerViewHolder(View itemLayoutView, RecyclerViewDelegate recyclerViewDelegate)
    {
        super(itemLayoutView);
        sectionTitle = (TextView) itemLayoutView.findViewById(R.id.sectionTitle);
        expandImage = (ImageView) itemLayoutView.findViewById(R.id.expand_group);
        dragImage = (ImageView) itemLayoutView.findViewById(R.id.drag_section);
        horizontalScrollView = (HorizontalScrollView) itemLayoutView.findViewById(R.id.horizontal_list);
        linearLayout = (LinearLayout) itemLayoutView.findViewById(R.id.linear_layout);
        itemView.setOnClickListener(this);
        this.recyclerViewDelegate = recyclerViewDelegate;

        // Attachment is what triggers the expand or collapse animation after binding, because
        // bindData only records state and never calls updateSectionState.
        horizontalScrollView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                isAttached = true;
                updateSectionState();
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                isAttached = false;
            }
        });

        // for the section background color use the theme color, this could be replaced later, when binding data depending on the section
        PPTheme theme = PPTheme.currentTheme();
        // Stored so that bindData can fall back to it for sections that report NO_COLOR_PROVIDED.
        sectionBackgroundColor = theme.colorForKey("TableOfContents.Section.BackgroundColor");
        PPTheme.setMaterialBackgroundColor(itemView, sectionBackgroundColor);

        // for scroll view background and section text color use the theme color
        int sectionTextColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.Section.TextColor"), sectionBackgroundColor);
        sectionTitle.setTextColor(sectionTextColor);
        Font sectionTitleFont = theme.fontForKey("TableOfContents.Section.Font", 22);
        sectionTitle.setTypeface(sectionTitleFont.typeface);
        sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, sectionTitleFont.size);

        expandImage.setImageDrawable(new PPStateDrawable(R.drawable.collapse, sectionTextColor));
        dragImage.setImageDrawable(new PPStateDrawable(R.drawable.drag, sectionTextColor));

        PPTheme.setMaterialBackgroundColor(horizontalScrollView, theme.colorForKey("TableOfContents.ArticleRow.BackgroundColor"));
    }

    /**
     * Called on every bind, including rebinds of the same section; card views are kept when the
     * section is unchanged, so scroll position and card state carry over.
     */
    public void bindData(Section section, ArrayList<Article> articles, boolean editMode)
    {
        // reset the selected state, it will be re-calculated when the article cells are bound
        section.setHasSelectedArticle(false);

        // first bind the background color from the section if available, whenever the holder takes a new section
        if (this.section != section)
        {
            // A section without its own colour (NO_COLOR_PROVIDED) falls back to the theme color.
            int backgroundColor = section.backgroundColor() != PPColorUtils.NO_COLOR_PROVIDED ? section.backgroundColor() : sectionBackgroundColor;
            PPTheme.setMaterialBackgroundColor(itemView, backgroundColor);
            int sectionTextColor = PPTheme.colorForBackgroundColor(section.color(), backgroundColor);
            sectionTitle.setTextColor(PPTheme.colorForBackgroundColor(sectionTextColor, backgroundColor));
            expandImage.setImageDrawable(new PPStateDrawable(R.drawable.collapse, sectionTextColor));
            dragImage.setImageDrawable(new PPStateDrawable(R.drawable.drag, sectionTextColor));
        }

        // if the views for this element are to be used with a different section, then remove all the children
        if (this.section != section)
        {
            this.section = section;
            linearLayout.removeAllViews();
            sectionTitle.setText(section.title());
            // A newly assigned section always starts in a transitional state, even if the edit
            // mode has not changed, so finishedExpanding will reset the icons left over from the
            // holder's previous section.
            editModeState = editMode ? EditModeState.Enabling : EditModeState.Disabling;
        }
        else if (editMode && editModeState != EditModeState.Enabled)
        {
            // Only a real change of mode starts a transition; an unchanged Enabled or Disabled
            // state is left alone, so no icon swap is repeated.
            editModeState = EditModeState.Enabling;
        }
        else if (!editMode && editModeState != EditModeState.Disabled)
        {
            editModeState = EditModeState.Disabling;
        }

         // if this already contained articles, just make sure the state is consistent, otherwise rebuild all the elements that will be needed
        if (linearLayout.getChildCount() == 0)
        {
            // add all the children from the array into the linear layout
            for (Article article : articles) {
                // add the article view, a separate view used for displaying items horizontally
                final ArticleView articleView = new ArticleView(linearLayout.getContext(), article, recyclerViewDelegate);
                articleView.setOnClickListener(articleClicked);
                // The token tag is what the selection resync loop and the article click listener
                // read back later.
                articleView.setTag(article.token());
                linearLayout.addView(articleView);

                // A null token never matches, so articles without a token can't be restored as
                // selected.
                if (article.token() != null && article.token().equals(RecyclerViewHolder.selectedArticleToken))
                {
                    // Left and width are only valid after layout, so the selection and scroll wait
                    // for the first layout pass, and the listener removes itself so this runs
                    // once.
                    articleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout()
                        {
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                articleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                articleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                            selectArticleView(articleView, true);
                        }
                    });
                }
            }
        }
        else
        {
            // make sure that the selected states match on each view
            for (int i = 0; i < linearLayout.getChildCount(); i++)
            {
                ArticleView childView = (ArticleView)linearLayout.getChildAt(i);
                final PPUniquePageToken token = (PPUniquePageToken)childView.getTag();
                if (token != null && token.equals(RecyclerViewHolder.selectedArticleToken))
                {
                    selectArticleView(childView, true);
                }
                else
                {
                    selectArticleView(childView, false);
                }
            }
        }
    }

    /**
     * Decides the target state and animates to it; runs only when attached, and defers itself
     * while an animation is in progress.
     */
    void updateSectionState()
    {
        if (isAttached)
        {
            // Leaving edit mode restores the expand icon before animating, instead of waiting for
            // finishedExpanding.
            if (editModeState == EditModeState.Disabling)
            {
                showDragIcon(false);
            }

            if (!isExpanding)
            {
                // For example, an expanded section in the Enabling state gives false, so sections
                // collapse while edit mode starts; in the Disabled state it gives true and the
                // strip opens.
                boolean shouldExpand = (section.expanded() || section.hasSelectedArticle()) && editModeState != EditModeState.Enabling;
                animateIcon(shouldExpand);
                animateSection(shouldExpand);
            }
            else
            {
                // Retries every 500 ms until the running animation has called finishedExpanding,
                // so the latest requested state is still applied.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateSectionState();
                    }
                }, 500);
            }
        }
    }

    /**
     * The expand icon is rotated only outside edit mode or while leaving it, because the drag icon
     * replaces it once edit mode is on.
     */
    void animateIcon(boolean expand)
    {
        if (editModeState == EditModeState.Disabled || editModeState == EditModeState.Disabling)
        {
            if (expand) {
                Animation rotateAnim = AnimationUtils.loadAnimation(expandImage.getContext(), R.anim.rotate_expand);
                if (!isClick) {
                    rotateAnim.setDuration(0); // have this run immediately
                }
                expandImage.startAnimation(rotateAnim);
            } else {
                Animation rotateAnim = AnimationUtils.loadAnimation(expandImage.getContext(), R.anim.rotate_collapse);
                if (!isClick) {
                    rotateAnim.setDuration(0); // have this run immediately
                }
                expandImage.startAnimation(rotateAnim);
            }
        }
    }

    void animateSection(final boolean expand)
    {
        // In the Enabled state nothing animates and finishedExpanding is not called, so
        // isExpanding stays false and the state stays Enabled.
        if (editModeState != EditModeState.Enabled)
        {
            isExpanding = true;

            // On Lollipop and later a circular reveal is used, centred on the scroll view's
            // top-left corner; older versions fall back to a scale animation.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                if (expand)
                {
                    // get the center for the clipping circle
                    int cx = 0;
                    int cy = 0;

                    int finalRadius = Math.max(horizontalScrollView.getWidth(), horizontalScrollView.getHeight());

                    Animator anim = android.view.ViewAnimationUtils.createCircularReveal(horizontalScrollView, cx, cy, 0, finalRadius);
                    if (!isClick)
                    {
                        anim.setDuration(0); // have this run immediately
                    }
                    anim.addListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            RecyclerViewHolder.this.finishedExpanding(expand);
                        }
                    });
                    horizontalScrollView.setVisibility(View.VISIBLE);
                    anim.start();
                }
                else
                {
                    // get the center for the clipping circle
                    int cx = 0;
                    int cy = 0;

                    int initialRadius = horizontalScrollView.getWidth();

                    Animator anim = android.view.ViewAnimationUtils.createCircularReveal(horizontalScrollView, cx, cy, initialRadius, 0);
                    if (!isClick)
                    {
                        anim.setDuration(0); // have this run immediately
                    }
                    anim.addListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            // The strip is set GONE only after the collapse finishes, so the
                            // animation stays visible until then and the row then gives up the
                            // space.
                            horizontalScrollView.setVisibility(View.GONE);
                            RecyclerViewHolder.this.finishedExpanding(expand);
                        }
                    });
                    anim.start();
                }
            }
            else
            {
                if (expand)
                {
                    Animation scaleAnim = AnimationUtils.loadAnimation(horizontalScrollView.getContext(), R.anim.scale_expand);
                    if (!isClick)
                    {
                        scaleAnim.setDuration(0); // have this run immediately
                    }
                    horizontalScrollView.setVisibility(View.VISIBLE);
                    horizontalScrollView.startAnimation(scaleAnim);
                    // These view animations are not given an end listener, so completion is posted
                    // after the animation's own duration, which is 0 when isClick is false.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            RecyclerViewHolder.this.finishedExpanding(expand);
                        }
                    }, scaleAnim.getDuration());
                }
                else
                {
                    Animation scaleAnim = AnimationUtils.loadAnimation(horizontalScrollView.getContext(), R.anim.scale_collapse);
                    if (!isClick)
                    {
                        scaleAnim.setDuration(0); // have this run immediately
                    }
                    horizontalScrollView.startAnimation(scaleAnim);
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            horizontalScrollView.setVisibility(View.GONE);
                            RecyclerViewHolder.this.finishedExpanding(expand);
                        }
                    }, scaleAnim.getDuration());
                }
            }
        }
    }

    /**
     * Every animation path converges here, which releases the isExpanding lock and clears isClick
     * before the next update.
     */
    void finishedExpanding(boolean expanded)
    {
        isExpanding = false;
        isClick = false;
        if (editModeState == EditModeState.Enabling)
        {
            editModeState = EditModeState.Enabled;
            showDragIcon(true);
        }
        else if (editModeState == EditModeState.Disabling)
        {
            editModeState = EditModeState.Disabled;
            showDragIcon(false);
        }
    }

    // *** uses an anonymous implementation here ***
    View.OnClickListener articleClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            ArticleView articleView = (ArticleView) v;
            selectArticleView(articleView, true);

            if (recyclerViewDelegate != null)
            {
                recyclerViewDelegate.contentsItemClicked((PPUniquePageToken)articleView.getTag());
            }
        }
    };

    // *** interface implementation ***
    @Override
    public void onClick(View view)
    {
        if (!isExpanding && editModeState == EditModeState.Disabled)
        {
            isClick = true;
            if (section.hasSelectedArticle()) {
                section.setHasSelectedArticle(false);
                section.setExpanded(false);
            } else {
                section.setExpanded(!section.expanded());
            }

            // The delegate hears the new expanded state before the animation starts.
            recyclerViewDelegate.sectionExpand(section.title(), section.expanded());

            updateSectionState();
        }
    }

    void selectArticleView(ArticleView articleView, boolean selected)
    {
        // The card is only redrawn when its selected flag actually changes.
        if (articleView.isSelected() != selected) {
            articleView.setSelected(selected);
            articleView.updateCard();
        }

        if (selected)
        {
            // scroll the article into view and remember it as the selected one
            float offset = linearLayout.getChildCount() > 1 ? 0.5f : 0;
            // For example, with two or more cards, a card at left 900 and width 300 gives
            // scrollTo(750), which shows half a card width of context before it; a lone card
            // scrolls to its left edge.
            horizontalScrollView.scrollTo(articleView.getLeft() - (int)(articleView.getWidth() * offset), 0);
            selectedArticleToken = (PPUniquePageToken)articleView.getTag();

            // the delegate is not informed here
            section.setHasSelectedArticle(selected);
        }
    }

    /**
     * Exactly one of the two header icons is visible at a time.
     */
    void showDragIcon(boolean show)
    {
        expandImage.setVisibility(show ? View.GONE : View.VISIBLE);
        dragImage.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
