/*
 * Feature object that SpccLibrary.createFeature returns for type 6.
 */
package spcc.call;

import android.content.Context;

import spcc.service.aidl.SpccServiceInterface;

public class SpccCallFeature {
	public SpccCallFeature(SpccServiceInterface service, Context context) {
	}
}
