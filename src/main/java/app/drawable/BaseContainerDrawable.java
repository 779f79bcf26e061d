package app.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawable that holds children in a ContainerState and draws the one selected.
 */
abstract class BaseContainerDrawable extends Drawable implements Drawable.Callback {
	private ContainerState containerState;
	private Drawable current;
	private int currentIndex = -1;
	private int alpha = 255;
	private ColorFilter colorFilter;
	private boolean mutated;
	
	BaseContainerDrawable() {
	}
	
	protected void setConstantState(ContainerState state) {
		containerState = state;
		current = null;
		currentIndex = -1;
	}
	
	/**
	 * Makes child index the one drawn; an index outside the children draws nothing.
	 */
	boolean selectDrawable(int index) {
		if (index == currentIndex) {
			return false;
		}
		Drawable d = null;
		if (containerState != null && index >= 0 && index < containerState.childCount) {
			d = containerState.children[index];
		}
		if (current != null) {
			current.setVisible(false, false);
		}
		if (d != null) {
			d.setVisible(isVisible(), true);
			d.setAlpha(alpha);
			d.setColorFilter(colorFilter);
			d.setState(getState());
			d.setLevel(getLevel());
			d.setBounds(getBounds());
		}
		current = d;
		currentIndex = d != null ? index : -1;
		invalidateSelf();
		return true;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (current != null) {
			current.draw(canvas);
		}
	}
	
	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		if (current != null) {
			current.setAlpha(alpha);
		}
	}
	
	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		this.colorFilter = colorFilter;
		if (current != null) {
			current.setColorFilter(colorFilter);
		}
	}
	
	@Override
	public int getOpacity() {
		return current != null ? current.getOpacity() : PixelFormat.TRANSPARENT;
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		if (current != null) {
			current.setBounds(bounds);
		}
	}
	
	@Override
	public void applyTheme(Resources.Theme theme) {
		super.applyTheme(theme);
		if (containerState != null) {
			for (int i = 0; i < containerState.childCount; i++) {
				Drawable child = containerState.children[i];
				if (child.canApplyTheme()) {
					child.applyTheme(theme);
				}
			}
		}
	}
	
	@Override
	public Drawable mutate() {
		// Children may be shared with other drawables, so each is mutated once, with the container.
		if (!mutated && super.mutate() == this) {
			if (containerState != null) {
				for (int i = 0; i < containerState.childCount; i++) {
					containerState.children[i].mutate();
				}
			}
			mutated = true;
		}
		return this;
	}
	
	@Override
	public void invalidateDrawable(Drawable who) {
		if (who == current) {
			invalidateSelf();
		}
	}
	
	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		if (who == current) {
			scheduleSelf(what, when);
		}
	}
	
	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		if (who == current) {
			unscheduleSelf(what);
		}
	}
}
