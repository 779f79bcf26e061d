package app.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Drawable that holds children in a ContainerState, as their callback; theme and mutate reach them all.
 */
abstract class BaseContainerDrawable extends Drawable implements Drawable.Callback {
	private ContainerState containerState;
	private boolean mutated;
	
	BaseContainerDrawable() {
	}
	
	protected void setConstantState(ContainerState state) {
		containerState = state;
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
}
