/*
 * Feature object that SpccLibrary.createFeature returns for type 8.
 */
package spcc.misc;

import spcc.service.aidl.SpccServiceInterface;

public class SpccMiscFeature {
	public SpccMiscFeature(SpccServiceInterface service) {
	}
}
