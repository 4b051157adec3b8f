/*
 * Feature object that SpccLibrary.createFeature returns for type 1.
 */
package spcc.call;

import spcc.service.aidl.SpccServiceInterface;

public class SpccDataFeature {
	public SpccDataFeature(SpccServiceInterface service) {
	}
}
