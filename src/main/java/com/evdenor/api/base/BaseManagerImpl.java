/*
 * Lazily resolves the device's DSP service and its platform proxy managers, caching each in a
 * protected field for subclasses to use. The DSP service is looked up from the stored Context
 * under the name "dsp_service". DMR and TETRA sub-managers are reached through their parent
 * manager, which their init methods fetch first if it is still null. Construction stores the
 * Context and immediately calls the subclass's initManager, which decides which init methods run.
 * Two transferDmrSD overloads convert short-data beans between the platform type and the SDK's own
 * type in either direction.
 */
package com.evdenor.api.base;

import android.content.Context;
import android.dsp.dmr.bean.DSDmrShortData;
import android.dsp.proxy.BlueToothManager;
import android.dsp.proxy.CPSManager;
import android.dsp.proxy.CommonAccManager;
import android.dsp.proxy.CommonAudioManager;
import android.dsp.proxy.CommonManager;
import android.dsp.proxy.DmrCChannelManager;
import android.dsp.proxy.DmrCRoamScanManager;
import android.dsp.proxy.DmrCallManager;
import android.dsp.proxy.DmrContactManager;
import android.dsp.proxy.DmrManager;
import android.dsp.proxy.DmrSMSManager;
import android.dsp.proxy.DmrTRegisterManager;
import android.dsp.proxy.DspManager;
import android.dsp.proxy.GPSManager;
import android.dsp.proxy.PppManager;
import android.dsp.proxy.TetraCallManager;
import android.dsp.proxy.TetraConfigurationManager;
import android.dsp.proxy.TetraManager;
import android.dsp.proxy.TetraRegistrationManager;
import android.dsp.proxy.TetraSDSManager;
import android.dsp.proxy.TetraTalkGroupManager;
import android.util.Log;

import com.evdenor.api.SDKException;

public abstract class BaseManagerImpl implements BaseManager {

    /**
     * Log tag used by every log call in this class; public so subclasses can log under the same
     * tag.
     */
    public static final String TAG = "SDK";
    
    /**
     * Root DSP service handle; every init method fills it first when null, so any of them can be
     * the first one called.
     */
    protected DspManager mDspManager = null;
    /**
     * These three hold the platform proxy types from android.dsp.proxy, which share simple names
     * with the SDK's own CommonManager, DmrManager and TetraManager interfaces; only the imports
     * tell them apart.
     */
    protected CommonManager mCommonManager = null;
    protected DmrManager mDmrManager = null;
    protected TetraManager mTetraManager = null;
    protected CommonAudioManager mCommonAudioManager = null;
    protected CPSManager mCPSManager = null;
    protected GPSManager mGpsManager = null;
    protected DmrContactManager mDmrContactManager = null;
    protected DmrCallManager mDmrCallManager = null;
    protected DmrSMSManager mDmrSMSManager = null;
	/**
	 * The DMR fields are filled through mDmrManager and the TETRA fields through mTetraManager;
	 * the other fields come straight from mDspManager.
	 */
	protected DmrCChannelManager mDmrCChannelManager = null;
	protected DmrCRoamScanManager mDmrCRoamScanManager = null;
	protected DmrTRegisterManager mDmrTRegisterManager = null;
	protected TetraCallManager mTetraCallManager = null;
	protected TetraConfigurationManager mTetraConfigurationManager = null;
	protected TetraTalkGroupManager mTetraTalkGroupManager = null;
	protected TetraRegistrationManager mTetraRegistrationManager = null;
	protected TetraSDSManager mTetraSDSManager = null;
	
	/**
	 * The init methods for these four fields log only a fixed message, not the fetched instance.
	 */
	protected PppManager mDspPppManager = null;
	protected BlueToothManager mDspBlueToothManager = null;
	protected CommonAccManager mDspCommonAccManager = null;
	/**
	 * Qualified by package because no import names this type, and the bare name would resolve to
	 * java.lang.SecurityManager.
	 */
	protected android.dsp.proxy.SecurityManager mDspSecurityManager = null;
	
    /**
     * Source of the DSP service; it must be non-null whenever an init method runs with mDspManager
     * still null, since that method dereferences it.
     */
    protected Context mContext = null;

    /**
     * mContext is assigned before initManager because every init method reads it. initManager runs
     * while the subclass is still being built: its field initializers and constructor body have
     * not run yet, so a subclass field initializer would overwrite whatever initManager stored
     * there.
     */
    public BaseManagerImpl(Context mContext) throws SDKException {
        this.mContext = mContext;
        initManager();
    }
    
    /**
     * Same steps as every init method here: look up the DSP service only if not cached, fetch the
     * sub-manager only if not cached, then log. A null result leaves the field null, so the next
     * call fetches again; a non-null one is reused by later calls. None of these bodies throws
     * SDKException itself.
     */
    @Override
	public void initBlueToothManager() throws SDKException {
    	if (null == mDspManager) {
            // getSystemService returns Object; this cast throws ClassCastException if the service
            // under this name is not a DspManager.
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
    	if (null == mDspBlueToothManager) {
    		mDspBlueToothManager = mDspManager.getBlueToothManager();
    	}
    	Log.i(TAG, "init BlueToothManager");
	}
    
    @Override
	public void initCPSManager() throws SDKException {
    	if (null == mDspManager) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
        if (mCPSManager == null) {
            mCPSManager = mDspManager.getCPSManager();
        }
        // Printing both objects shows in the log which of the two lookups, if either, came back
        // null.
        Log.i(TAG, "initCPSManager mDspManager:" + mDspManager + ", mCPSManager:" + mCPSManager);
    }

    @Override
    public void initCommonAccManager() throws SDKException {
        if (null == mDspManager) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
        if (null == mDspCommonAccManager) {
        	mDspCommonAccManager = mDspManager.getCommonAccManager();
        }
        Log.i(TAG, "init CommonAccManager");
    }

    @Override
    public void initCommonAudioManager() throws SDKException {
    	if (null == mDspManager) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
        if (mCommonAudioManager == null) {
            // The DSP service's getAudioManager supplies this field.
            mCommonAudioManager = mDspManager.getAudioManager();
        }
        Log.i(TAG, "initCommonAudioManager mDspManager:" + mDspManager + ", mCommonAudioManager:" + mCommonAudioManager);
    }

    @Override
    public void initCommonManager() {
        if (mDspManager == null) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
        if (mCommonManager == null) {
            mCommonManager = mDspManager.getCommonManager();
        }
        Log.i(TAG, "initCommonManager mDspManager:" + mDspManager + ", mCommonManager:" + mCommonManager);
    }
    
    @Override
    public void initDmrCChannelManager() throws SDKException {
    	if (mDspManager == null) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
    	if (mDmrManager == null) {
            mDmrManager = mDspManager.getDmrManager();
        }
    	if (null == mDmrCChannelManager) {
    		mDmrCChannelManager = mDmrManager.getDmrCChannelManager();
    	}
    	Log.i(TAG, "initDmrCChannelManager mDspManager:" + mDspManager + ", mDmrCChannelManager:" + mDmrCChannelManager);
	}
    
    @Override
	public void initDmrCRoamScanManager() throws SDKException {
    	if (mDspManager == null) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
    	if (mDmrManager == null) {
            mDmrManager = mDspManager.getDmrManager();
        }
    	if (null == mDmrCRoamScanManager) {
    		mDmrCRoamScanManager = mDmrManager.getDmrCRoamScanManager();
    	}
    	Log.i(TAG, "initDmrCRoamScanManager mDspManager:" + mDspManager + ", mDmrCRoamScanManager:" + mDmrCRoamScanManager);
	}
    
	@Override
    public void initDmrCallManager() throws SDKException {
        if (mDspManager == null) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
        if (mDmrManager == null) {
            mDmrManager = mDspManager.getDmrManager();
        }
        if (null == mDmrCallManager) {
        	mDmrCallManager = mDmrManager.getDmrCallManager();
        }
        Log.i(TAG, "initDmrCallManager mDspManager:" + mDspManager + ", mDmrCallManager:" + mDmrCallManager);
    }

    @Override
    public void initDmrContactManager() throws SDKException {
        if (mDspManager == null) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
        if (mDmrManager == null) {
            mDmrManager = mDspManager.getDmrManager();
        }
        if (null == mDmrContactManager) {
        	// Unlike the other DMR init methods, this reads the contact manager through a fresh
        	// mDspManager.getDmrManager() call rather than the mDmrManager filled just above.
        	mDmrContactManager = mDspManager.getDmrManager().getDmrContactManager();
        }
        Log.i(TAG, "initDmrContactManager mDspManager:" + mDspManager + ", mDmrContactManager:" + mDmrContactManager);
    }

    @Override
    public void initDmrManager() {
        if (mDspManager == null) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
        if (mDmrManager == null) {
            mDmrManager = mDspManager.getDmrManager();
        }
        Log.i(TAG, "initDmrManager mDspManager:" + mDspManager + ", mDmrManager:" + mDmrManager);
    }

    @Override
    public void initDmrSMSManager() throws SDKException {
        if (mDspManager == null) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
        if (mDmrManager == null) {
            mDmrManager = mDspManager.getDmrManager();
        }
        if (null == mDmrSMSManager) {
        	mDmrSMSManager = mDmrManager.getDmrSMSManager();
        }
        Log.i(TAG, "initDmrSMSManager mDspManager:" + mDspManager + ", mDmrSMSManager:" + mDmrSMSManager);
    }
    
    @Override
    public void initDmrTRegisterManager() throws SDKException {
    	if (mDspManager == null) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
        if (mDmrManager == null) {
            mDmrManager = mDspManager.getDmrManager();
        }
        if (null == mDmrTRegisterManager) {
        	mDmrTRegisterManager = mDmrManager.getDmrTRegisterManager();
        }
        Log.i(TAG, "initDmrTRegisterManager mDspManager:" + mDspManager + ", mDmrTRegisterManager:" + mDmrTRegisterManager);
    }
    
    @Override
	public void initGpsManager() throws SDKException {
    	if (null == mDspManager) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
    	if (null == mGpsManager) {
    		mGpsManager = mDspManager.getGPSManager();
    	}
    	Log.i(TAG, "initGpsManager mDspManager:" + mDspManager + ", mGpsManager:" + mGpsManager);
	}
    
    @Override
	public void initPppManager() throws SDKException {
    	if (null == mDspManager) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
    	if (null == mDspPppManager) {
    		// Stored in mDspPppManager; only a fixed message is logged, so a null result does not
    		// show in the log.
    		mDspPppManager = mDspManager.getPppManager();
    	}
    	Log.i(TAG, "init PppManager");
	}
    
    @Override
	public void initSecurityManager() throws SDKException {
    	if (null == mDspManager) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
        if (null == mDspSecurityManager) {
        	// Stored in mDspSecurityManager, the platform security manager, not
        	// java.lang.SecurityManager.
        	mDspSecurityManager = mDspManager.getSecurityManager();
        }
        Log.i(TAG, "init SecurityManager");
	}
    
    @Override
	public void initTetraCallManager() throws SDKException {
    	if (null == mDspManager) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
        if (null == mTetraManager) {
        	mTetraManager = mDspManager.getTetraManager();
        }
        if (null == mTetraCallManager) {
        	mTetraCallManager = mTetraManager.getTetraCallManager();
        }
        Log.i(TAG, "initTetraCallManager mDspManager:" + mDspManager + ", mTetraCallManager:" + mTetraCallManager);
	}
    
    @Override
	public void initTetraConfigurationManager() throws SDKException {
    	if (null == mDspManager) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
        if (null == mTetraManager) {
        	mTetraManager = mDspManager.getTetraManager();
        }
        if (null == mTetraConfigurationManager) {
        	mTetraConfigurationManager = mTetraManager.getTetraConfigurationManager();
        }
        Log.i(TAG, "initTetraConfigurationManager mDspManager:" + mDspManager + ", mTetraConfigurationManager:" + mTetraConfigurationManager);
	}
    
    @Override
	public void initTetraManager() {
    	if (null == mDspManager) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
    	if (null == mTetraManager) {
    		mTetraManager = mDspManager.getTetraManager();
    	}
    	Log.i(TAG, "initTetraManager mDspManager:" + mDspManager + ", mTetraManager:" + mTetraManager);
	}
    
    @Override
	public void initTetraRegistrationManager() throws SDKException {
    	if (null == mDspManager) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
    	if (null == mTetraManager) {
        	mTetraManager = mDspManager.getTetraManager();
        }
        if (null == mTetraRegistrationManager) {
        	mTetraRegistrationManager = mTetraManager.getTetraRegistrationManager();
        }
        Log.i(TAG, "initTetraRegistrationManager mDspManager:" + mDspManager + ", mTetraRegistrationManager:" + mTetraRegistrationManager);
	}
    
    @Override
	public void initTetraSDSManager() throws SDKException {
    	if (null == mDspManager) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
    	if (null == mTetraManager) {
        	mTetraManager = mDspManager.getTetraManager();
        }
    	if (null == mTetraSDSManager) {
        	mTetraSDSManager = mTetraManager.getTetraSDSManager();
        }
    	if (null == mTetraRegistrationManager) {
        	mTetraRegistrationManager = mTetraManager.getTetraRegistrationManager();
        }
        Log.i(TAG, "initTetraSDSManager mDspManager:" + mDspManager + ", mTetraSDSManager:" + mTetraSDSManager);
	}
    
    @Override
	public void initTetraTalkGroupManager() throws SDKException {
    	if (null == mDspManager) {
            mDspManager = (DspManager) mContext.getSystemService("dsp_service");
        }
    	if (null == mTetraManager) {
        	mTetraManager = mDspManager.getTetraManager();
        }
        if (null == mTetraTalkGroupManager) {
        	mTetraTalkGroupManager = mTetraManager.getTetraTalkGroupManager();
        }
        Log.i(TAG, "initTetraTalkGroupManager mDspManager:" + mDspManager + ", mTetraTalkGroupManager:" + mTetraTalkGroupManager);
	}

    /**
     * Converts the SDK bean into a new platform bean field by field, with the same ten field names
     * on both sides. A null argument throws NullPointerException at the first field read.
     */
    protected DSDmrShortData transferDmrSD(com.evdenor.api.base.bean.DSDmrShortData shortData) {

        DSDmrShortData dsDmrSD = new DSDmrShortData();
        dsDmrSD.Result = shortData.Result;
        dsDmrSD.CallType = shortData.CallType;
        dsDmrSD.RequestID = shortData.RequestID;
        dsDmrSD.DestID = shortData.DestID;
        dsDmrSD.SrcID = shortData.SrcID;
        dsDmrSD.GroupID = shortData.GroupID;
        dsDmrSD.DataLen = shortData.DataLen;

        // Assigned, not cloned: when ShortData is a reference type, both beans refer to one object
        // and a change through either shows in the other.
        dsDmrSD.ShortData = shortData.ShortData;
        dsDmrSD.TargetID = shortData.TargetID;
        dsDmrSD.SourceID = shortData.SourceID;

        return dsDmrSD;
    }

    /**
     * Reverse of the overload above, copying the same ten fields; a field added to either bean
     * needs a line in both methods. Overload choice follows the argument's static type, so a call
     * with a bare null literal is ambiguous and does not compile.
     */
    protected com.evdenor.api.base.bean.DSDmrShortData transferDmrSD(DSDmrShortData shortData) {

        com.evdenor.api.base.bean.DSDmrShortData sdkDnrSD = new com.evdenor.api.base.bean.DSDmrShortData();
        sdkDnrSD.Result = shortData.Result;
        sdkDnrSD.CallType = shortData.CallType;
        sdkDnrSD.RequestID = shortData.RequestID;
        sdkDnrSD.DestID = shortData.DestID;
        sdkDnrSD.SrcID = shortData.SrcID;
        sdkDnrSD.GroupID = shortData.GroupID;
        sdkDnrSD.DataLen = shortData.DataLen;

        // Shares ShortData with the platform bean in the same way as the other overload.
        sdkDnrSD.ShortData = shortData.ShortData;
        sdkDnrSD.TargetID = shortData.TargetID;
        sdkDnrSD.SourceID = shortData.SourceID;

        return sdkDnrSD;
    }

}
