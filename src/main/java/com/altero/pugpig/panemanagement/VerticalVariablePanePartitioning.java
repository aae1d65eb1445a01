package com.altero.pugpig.panemanagement;

/**
 * Variable panes stacked top to bottom: a page spans as many view heights as its content needs.
 */
public class VerticalVariablePanePartitioning extends VariablePanePartitioning
{
	public VerticalVariablePanePartitioning()
	{
	}

	public boolean isVerticalLayout()
	{
		return true;
	}
}
