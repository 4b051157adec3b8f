/*
 * Mutable VPN profile that holds connection type, server addresses, credentials, IPsec and IKE
 * options and certificate data, and can be passed between processes as a Parcelable. Callers build
 * one with the name constructor and then set fields. writeToParcel flattens the fields in a fixed
 * order; CREATOR calls the private Parcel constructor, which reads them back in that same order.
 * Both constructors assign the same defaults first. The int constants name the codes meant for the
 * int fields, but no setter checks a value against them.
 */
package com.galmerio.mdm;

import android.os.Parcel;
import android.os.Parcelable;

public class VpnProfile implements Parcelable {
    /**
     * Parcelable factory used when a VpnProfile is read from a Parcel; it must stay public static,
     * and it is assigned in the static block below.
     */
    public static final Creator<VpnProfile> CREATOR;
    /**
     * Diffie-Hellman group codes for mDhGroup; the numbers are not contiguous, and
     * DH_GROUP_DEFAULT (0) is the value both constructors assign.
     */
    public static final int DH_GROUP_1 = 1;
    public static final int DH_GROUP_14 = 14;
    public static final int DH_GROUP_15 = 15;
    public static final int DH_GROUP_16 = 16;
    public static final int DH_GROUP_17 = 17;
    public static final int DH_GROUP_18 = 18;
    public static final int DH_GROUP_2 = 2;
    public static final int DH_GROUP_24 = 24;
    public static final int DH_GROUP_5 = 5;
    public static final int DH_GROUP_DEFAULT = 0;
    /**
     * Identifier type codes for mIPsecIdentifierType, which defaults to 0 (automatic); the code
     * after 3 is 11, so the values cannot be used as a dense index.
     */
    public static final int IKE_IDENTITY_AUTOMATIC = 0;
    public static final int IKE_IDENTITY_DOMAIN_NAME = 2;
    public static final int IKE_IDENTITY_EMAIL_ADDRESS = 3;
    public static final int IKE_IDENTITY_IKE_KEY = 11;
    public static final int IKE_IDENTITY_IP_ADDRESS = 1;
    /**
     * Authentication key type codes for mIkeKeyType; both constructors start it at 0,
     * IKE_KEY_TYPE_NONE.
     */
    public static final int IKE_KEY_TYPE_DIGITAL_CERTIFICATE = 1;
    public static final int IKE_KEY_TYPE_EAP_MD5 = 4;
    public static final int IKE_KEY_TYPE_EAP_MSCHAPV2 = 5;
    public static final int IKE_KEY_TYPE_HYBRID_RSA = 3;
    public static final int IKE_KEY_TYPE_NONE = 0;
    public static final int IKE_KEY_TYPE_PRE_SHARED_KEY = 2;
    /**
     * Codes for mIkeVersion; both constructors default it to 1.
     */
    public static final int IKE_VERSION_1 = 1;
    public static final int IKE_VERSION_2 = 2;
    /**
     * Phase-1 mode codes for mP1mode; the constructors default to 4, P1_MODE_AGGRESSIVE, not to
     * main mode.
     */
    public static final int P1_MODE_AGGRESSIVE = 4;
    public static final int P1_MODE_MAIN = 2;
    /**
     * Codes for mSplitTunnelType; the constructors default to 0, disabled.
     */
    public static final int SPLIT_TUNNEL_TYPE_AUTOMATIC = 2;
    public static final int SPLIT_TUNNEL_TYPE_DISABLED = 0;
    public static final int SPLIT_TUNNEL_TYPE_MANUAL = 1;
    /**
     * Codes for mSuiteBType; the constructors default to 0, disabled.
     */
    public static final int SUITE_B_TYPE_DISABLED = 0;
    public static final int SUITE_B_TYPE_GCM_128 = 1;
    public static final int SUITE_B_TYPE_GCM_256 = 2;
    public static final int SUITE_B_TYPE_GMAC_128 = 3;
    public static final int SUITE_B_TYPE_GMAC_256 = 4;
    /**
     * Connection type codes for mType. No constructor assigns mType, so a new profile holds 0,
     * TYPE_PPTP, until setType is called.
     */
    public static final int TYPE_IPSEC_HYBRID_RSA = 5;
    public static final int TYPE_IPSEC_XAUTH_PSK = 3;
    public static final int TYPE_IPSEC_XAUTH_RSA = 4;
    public static final int TYPE_L2TP_IPSEC_PSK = 1;
    public static final int TYPE_L2TP_IPSEC_RSA = 2;
    public static final int TYPE_PPTP = 0;
    /**
     * String and array fields may be null; Parcel.writeString and writeByteArray both accept null,
     * and the matching reads give null back.
     */
    private String mBackupServer;
    /**
     * Raw certificate bytes; the password for these bytes is kept separately in
     * mCaCertificatePassword, and mUserCertificate pairs with mUserCertificatePassword in the same
     * way.
     */
    private byte[] mCaCertificate;
    private String mCaCertificatePassword;
    private boolean mDeadPeerDetection;
    private int mDhGroup;
    private String mDnsServers;
    private int mIPsecIdentifierType;
    private int mIkeKeyType;
    private int mIkeVersion;
    private String mIpsecCaCert;
    private String mIpsecIdentifier;
    private String mIpsecServerCert;
    private String mIpsecUserCert;
    private String mL2tpSecret;
    private boolean mMppe;
    private int mP1mode;
    /**
     * Exposed as getUserPassword and setUserPassword rather than under the field's own name.
     */
    private String mPassword;
    private boolean mPfs;
    private String mPreSharedKey;
    private String mRoutes;
    private String mSearchDomains;
    private int mSplitTunnelType;
    private int mSuiteBType;
    private int mType;
    private byte[] mUserCertificate;
    private String mUserCertificatePassword;
    private String mUserName;
    private String mVpnName;
    private String mVpnServer;

    static {
        // createFromParcel hands the whole Parcel to the private constructor, so reading starts at
        // the Parcel's current position.
        CREATOR = new Creator<VpnProfile>() {
            @Override
            public VpnProfile createFromParcel(Parcel pc) {
                return new VpnProfile(pc);
            }

            @Override
            public VpnProfile[] newArray(int size) {
                return new VpnProfile[size];
            }
        };
    }

    public String getBackupServer() {
        return this.mBackupServer;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller who writes into it changes this
     * profile.
     */
    public byte[] getCaCertificate() {
        return this.mCaCertificate;
    }

    public String getCaCertificatePassword() {
        return this.mCaCertificatePassword;
    }

    public boolean getDeadPeerDetection() {
        return this.mDeadPeerDetection;
    }

    public int getDhGroup() {
        return this.mDhGroup;
    }

    public String getDnsServers() {
        return this.mDnsServers;
    }

    public int getIPsecIdentifierType() {
        return this.mIPsecIdentifierType;
    }

    public int getIkeKeyType() {
        return this.mIkeKeyType;
    }

    public int getIkeVersion() {
        return this.mIkeVersion;
    }

    public String getIpsecCaCert() {
        return this.mIpsecCaCert;
    }

    public String getIpsecIdentifier() {
        return this.mIpsecIdentifier;
    }

    public String getIpsecServerCert() {
        return this.mIpsecServerCert;
    }

    public String getIpsecUserCert() {
        return this.mIpsecUserCert;
    }

    public String getL2tpSecret() {
        return this.mL2tpSecret;
    }

    public boolean getMppe() {
        return this.mMppe;
    }

    public int getP1mode() {
        return this.mP1mode;
    }

    public boolean getPfs() {
        return this.mPfs;
    }

    public String getPreSharedKey() {
        return this.mPreSharedKey;
    }

    public String getRoutes() {
        return this.mRoutes;
    }

    public String getSearchDomains() {
        return this.mSearchDomains;
    }

    public int getSplitTunnelType() {
        return this.mSplitTunnelType;
    }

    public int getSuiteBType() {
        return this.mSuiteBType;
    }

    public int getType() {
        return this.mType;
    }

    public byte[] getUserCertificate() {
        return this.mUserCertificate;
    }

    public String getUserCertificatePassword() {
        return this.mUserCertificatePassword;
    }

    public String getUserName() {
        return this.mUserName;
    }

    /**
     * Returns mPassword; there is no getPassword method.
     */
    public String getUserPassword() {
        return this.mPassword;
    }

    public String getVpnName() {
        return this.mVpnName;
    }

    public String getVpnServer() {
        return this.mVpnServer;
    }

    public void setBackupServer(String server1) {
        this.mBackupServer = server1;
    }

    /**
     * Stores the caller's array reference; later edits to that array are seen by this profile and
     * by the next writeToParcel.
     */
    public void setCaCertificate(byte[] cert) {
        this.mCaCertificate = cert;
    }

    public void setCaCertificatePassword(String password) {
        this.mCaCertificatePassword = password;
    }

    public void setDeadPeerDetection(boolean dpd) {
        this.mDeadPeerDetection = dpd;
    }

    /**
     * Any int is accepted; nothing checks that the value is one of the DH_GROUP_ codes.
     */
    public void setDhGroup(int dhgroup) {
        this.mDhGroup = dhgroup;
    }

    public void setDnsServers(String dnsservers) {
        this.mDnsServers = dnsservers;
    }

    public void setIPsecIdentifierType(int value) {
        this.mIPsecIdentifierType = value;
    }

    public void setIkeKeyType(int type) {
        this.mIkeKeyType = type;
    }

    public void setIkeVersion(int version) {
        this.mIkeVersion = version;
    }

    public void setIpsecCaCert(String cert) {
        this.mIpsecCaCert = cert;
    }

    public void setIpsecIdentifier(String id) {
        this.mIpsecIdentifier = id;
    }

    public void setIpsecServerCert(String cert) {
        this.mIpsecServerCert = cert;
    }

    public void setIpsecUserCert(String cert) {
        this.mIpsecUserCert = cert;
    }

    public void setL2tpSecret(String secret) {
        this.mL2tpSecret = secret;
    }

    public void setMppe(boolean mppe) {
        this.mMppe = mppe;
    }

    public void setP1mode(int p1mode) {
        this.mP1mode = p1mode;
    }

    public void setPfs(boolean pfs) {
        this.mPfs = pfs;
    }

    public void setPreSharedKey(String key) {
        this.mPreSharedKey = key;
    }

    public void setRoutes(String routes) {
        this.mRoutes = routes;
    }

    public void setSearchDomains(String searchdomains) {
        this.mSearchDomains = searchdomains;
    }

    public void setSplitTunnelType(int type) {
        this.mSplitTunnelType = type;
    }

    public void setSuiteBType(int type) {
        this.mSuiteBType = type;
    }

    /**
     * Any int is accepted here too; a value outside the TYPE_ codes is stored and parcelled
     * unchanged.
     */
    public void setType(int type) {
        this.mType = type;
    }

    /**
     * Stores the reference as given; passing null keeps null, which is then parcelled as null.
     */
    public void setUserCertificate(byte[] cert) {
        this.mUserCertificate = cert;
    }

    public void setUserCertificatePassword(String password) {
        this.mUserCertificatePassword = password;
    }

    public void setUserName(String username) {
        this.mUserName = username;
    }

    public void setUserPassword(String password) {
        this.mPassword = password;
    }

    public void setVpnName(String vpnname) {
        this.mVpnName = vpnname;
    }

    public void setVpnServer(String vpnserver) {
        this.mVpnServer = vpnserver;
    }

    @Override
    public int describeContents() {
        // Returns 0, declaring that the flattened form carries no special objects such as file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is the format: the Parcel constructor reads the same 29 values in the
        // same sequence. Adding, removing or reordering a field here without the same change there
        // shifts every later read onto the wrong value. The flags argument is not used.
        out.writeString(this.mVpnName);
        out.writeString(this.mVpnServer);
        out.writeString(this.mUserName);
        out.writeString(this.mPassword);
        out.writeString(this.mPreSharedKey);
        // Ints and strings alternate throughout, so one misplaced readInt or readString reads the
        // wrong type from that point on.
        out.writeInt(this.mType);
        out.writeString(this.mDnsServers);
        out.writeString(this.mSearchDomains);
        out.writeString(this.mRoutes);
        // Each boolean goes out as a single byte, 1 for true and 0 for false, and the reader
        // treats only 1 as true.
        out.writeByte((byte) (this.mMppe ? 1 : 0));
        out.writeString(this.mL2tpSecret);
        out.writeString(this.mIpsecIdentifier);
        out.writeString(this.mIpsecUserCert);
        out.writeString(this.mIpsecCaCert);
        out.writeString(this.mIpsecServerCert);
        out.writeString(this.mBackupServer);
        out.writeInt(this.mIkeKeyType);
        // Byte arrays are written with their length, so a null array or a zero-length array comes
        // back as the same kind of value.
        out.writeByteArray(this.mUserCertificate);
        out.writeString(this.mUserCertificatePassword);
        out.writeByteArray(this.mCaCertificate);
        out.writeString(this.mCaCertificatePassword);
        out.writeInt(this.mIPsecIdentifierType);
        out.writeInt(this.mIkeVersion);
        out.writeInt(this.mSplitTunnelType);
        out.writeByte((byte) (this.mDeadPeerDetection ? 1 : 0));
        out.writeByte((byte) (this.mPfs ? 1 : 0));
        out.writeInt(this.mSuiteBType);
        out.writeInt(this.mP1mode);
        out.writeInt(this.mDhGroup);
    }

    /**
     * Defaults: MPPE and dead peer detection are on, PFS is off, IKE version is 1, phase-1 mode is
     * 4 (aggressive), and key type, identifier type, split tunnel, Suite B and DH group are 0.
     * mType is left at 0 and every other string or array stays null.
     */
    public VpnProfile(String name) {
        this.mMppe = true;
        this.mIkeKeyType = 0;
        this.mIPsecIdentifierType = 0;
        this.mIkeVersion = 1;
        this.mSplitTunnelType = 0;
        this.mDeadPeerDetection = true;
        this.mPfs = false;
        this.mSuiteBType = 0;
        this.mP1mode = 4;
        this.mDhGroup = 0;
        this.mVpnName = name;
    }

    /**
     * Assigns the same defaults as the public constructor, then reads every one of those fields
     * from the parcel. As a result, the finished object depends only on the parcel contents, not
     * on the defaults.
     */
    private VpnProfile(Parcel in) {
        this.mMppe = true;
        this.mIkeKeyType = 0;
        this.mIPsecIdentifierType = 0;
        this.mIkeVersion = 1;
        this.mSplitTunnelType = 0;
        this.mDeadPeerDetection = true;
        this.mPfs = false;
        this.mSuiteBType = 0;
        this.mP1mode = 4;
        this.mDhGroup = 0;
        // Reads must follow writeToParcel exactly: for example, mType is the sixth value, after
        // five strings, and mDhGroup is the last.
        this.mVpnName = in.readString();
        this.mVpnServer = in.readString();
        this.mUserName = in.readString();
        this.mPassword = in.readString();
        this.mPreSharedKey = in.readString();
        this.mType = in.readInt();
        this.mDnsServers = in.readString();
        this.mSearchDomains = in.readString();
        this.mRoutes = in.readString();
        // z stays true and is used only as the true result in the mPfs read below.
        boolean z = true;
        // Only byte 1 gives true; 0 or any other byte gives false. This matches the 1 or 0 that
        // writeToParcel writes.
        this.mMppe = in.readByte() == (byte) 1;
        this.mL2tpSecret = in.readString();
        this.mIpsecIdentifier = in.readString();
        this.mIpsecUserCert = in.readString();
        this.mIpsecCaCert = in.readString();
        this.mIpsecServerCert = in.readString();
        this.mBackupServer = in.readString();
        this.mIkeKeyType = in.readInt();
        // createByteArray rebuilds a new array from the length-prefixed data, or returns null
        // where null was written.
        this.mUserCertificate = in.createByteArray();
        this.mUserCertificatePassword = in.readString();
        this.mCaCertificate = in.createByteArray();
        this.mCaCertificatePassword = in.readString();
        this.mIPsecIdentifierType = in.readInt();
        this.mIkeVersion = in.readInt();
        this.mSplitTunnelType = in.readInt();
        this.mDeadPeerDetection = in.readByte() == (byte) 1;
        // Same rule as the other boolean reads: the result is z (true) only when the byte is 1,
        // and false otherwise.
        this.mPfs = in.readByte() != (byte) 1 ? false : z;
        this.mSuiteBType = in.readInt();
        this.mP1mode = in.readInt();
        // mDhGroup is the last value written, so after this read the parcel position sits just
        // past the profile.
        this.mDhGroup = in.readInt();
    }
}
