/*
 * Draws a horizontal row of dots, one per page, tinting the current page's dot with the selected
 * colour and every other dot with the unselected colour; set the colours first, because dots are
 * tinted only inside setNumberOfPages and setCurrentPage.
 */
package uk.co.lanbetro.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.theme.Theme;

public class PageControl extends LinearLayout {

	/**
	 * Stays null until setNumberOfPages has run, so call that before setCurrentPage.
	 */
	private List<ImageView> mPageIndicators;
	private int mSelectedPageColor;
	private int mUnselectedPageColour;
	
	public PageControl(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(LinearLayout.HORIZONTAL);
	}
	
	public void setNumberOfPages(final int pages) {
		// Clears the old dots so a repeat call replaces the row instead of adding to it; zero or a
		// negative count leaves the row empty.
		removeAllViews();
		
		List<ImageView> pageIndicators = new ArrayList<>();
		
		for (int i = 0; i < pages; ++i) {
			ImageView pageIndicator = new ImageView(getContext(), null);
			pageIndicator.setImageResource(R.drawable.page_indicator);
			
			Theme theme = Theme.getInstance();
			
			// Each dot is 10 dp square with 5 dp on each side, so neighbouring dots sit 10 dp
			// apart.
			int size = theme.dpToPixels(getContext(), 10);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			
			int margin = theme.dpToPixels(getContext(), 5);
			
			params.setMargins(margin, 0, margin, 0);
			
			pageIndicator.setLayoutParams(params);
			
			addView(pageIndicator);
			
			pageIndicators.add(pageIndicator);
		}
		
		mPageIndicators = pageIndicators;
		// Each rebuild makes the first page the selected one.
		setCurrentPage(0);
	}
	
	public void setCurrentPage(final int currentPage) {
		for (int i = 0; i < mPageIndicators.size(); ++i) {
			ImageView pageIndicator = mPageIndicators.get(i);
			
			// An index outside 0 to size minus 1 matches no dot, so every dot gets the unselected
			// colour.
			if (i == currentPage) {
				pageIndicator.setColorFilter(mSelectedPageColor);
			} else {
				pageIndicator.setColorFilter(mUnselectedPageColour);
			}
		}
	}
	
	public void setSelectedPageColor(final int selectedPageColor) {
		mSelectedPageColor = selectedPageColor;
	}
	
	public void setUnselectedPageColor(final int unselectedPageColour) {
		mUnselectedPageColour = unselectedPageColour;
	}
}
