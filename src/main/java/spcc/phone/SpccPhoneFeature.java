/*
 * Feature object that SpccLibrary.createFeature returns for type 7; its construction also builds a
 * private holder.
 */
package spcc.phone;

import android.content.Context;

import spcc.service.aidl.SpccServiceInterface;

import java.util.HashMap;

public class SpccPhoneFeature
{
	public SpccPhoneFeature(SpccServiceInterface service, Context context)
	{
		new PhoneHashHolder();
	}

	private class PhoneHashHolder
	{
		private PhoneHashHolder()
		{
			new HashMap<>();
		}
	}

}
