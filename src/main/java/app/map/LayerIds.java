/*
 * Resource id of the array that fills the layer spinner.
 */
package app.map;

public final class LayerIds {
	public static final int layers_array = 2130903053;
}
