/*
 * Holds one promotional banner: an image resource, a description, a store target string and a
 * left-align flag for the description, plus public source and target app labels.
 * createNeroAdvertisement fills all of these from a UserCase. It resolves the description through
 * the given Context, and the target through SharedData helpers that receive the current product
 * name with its spaces removed. fromInt turns stored integers into UserCase values and falls back
 * to NSP_PlayToTV for any number it doesn't know.
 */
package com.obtazo.uicommon.customcontroller.NeroAdvertisement;

import android.content.Context;

import com.obtazo.commonandroid.R;
import com.obtazo.commonandroid.SharedData;

public class NeroAdvEntity {
    /**
     *  The advertised product use cases.
     */
    public enum UserCase {
        NSP_PlayToTV,                                       // NSP on Google Play
        NSP_PlayToTVFromPC,                                 // NSP on Google Play
        WiFiTransfer_Consolidate_From_Mobile_Device,        // WiFiTransfer on Google Play
        WiFiTransfer_Transfer_To_PC,                        // WiFiTransfer on Google Play
        AirBurn_BurnOnPC,                                   // AirBurn on Google Play
        BIU_Backup_To_PC,                                   // BIU on Google Play
        DriveSpan_Consolidate_All_Your_Devices,             // DriveSpan on Google Play
        NERO_STREAM_STICK,                                  // Stream Stick product page
        Receiver_Play_to_mobile;                            // Receiver on Google Play

        /**
         * Maps the explicit integers 0 to 8 rather than using ordinal(), so the numbering stays
         * fixed even if constants are reordered. Any other value, such as -1 or 9, gives
         * NSP_PlayToTV instead of an error.
         */
        public static UserCase fromInt(int caseValue) {
            switch (caseValue) {
                case 0:
                    return NSP_PlayToTV;
                case 1:
                    return NSP_PlayToTVFromPC;
                case 2:
                    return WiFiTransfer_Consolidate_From_Mobile_Device;
                case 3:
                    return WiFiTransfer_Transfer_To_PC;
                case 4:
                    return AirBurn_BurnOnPC;
                case 5:
                    return BIU_Backup_To_PC;
                case 6:
                    return DriveSpan_Consolidate_All_Your_Devices;
                case 7:
                    return NERO_STREAM_STICK;
                case 8:
                    return Receiver_Play_to_mobile;
                default:
                    return NSP_PlayToTV;
            }
        }
    }

    private int resID;
    private String description;
    /**
     * For most cases this is the result of SharedData.getPackageNameForGoogleStore applied to a
     * store URL. NERO_STREAM_STICK stores SharedData.getNeroStreamStickUrl directly, so the value
     * is not always a package name.
     */
    private String packageName;
    /**
     * Public and assigned by the factory after construction: sourceApp is the product name without
     * spaces, and targetApp is a short label for the advertised app.
     */
    public String sourceApp;
    public String targetApp;
    /**
     * Stays false unless the four-argument constructor is used, which the factory does only for
     * AirBurn_BurnOnPC.
     */
    private boolean isDescriptionAlignLeft = false;

    public NeroAdvEntity(int resID, String description, String packageName) {
        this.resID = resID;
        this.description = description;
        this.packageName = packageName;
    }

    public NeroAdvEntity(int resID, String description, String packageName, boolean isDescriptionAlignLeft) {
        this.resID = resID;
        this.description = description;
        this.packageName = packageName;
        this.isDescriptionAlignLeft = isDescriptionAlignLeft;
    }

    public String getDescription() {
        return description;
    }

    public boolean getIsDescriptionAlignLeft() {
        return isDescriptionAlignLeft;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getResID() {
        return resID;
    }

    public static NeroAdvEntity createNeroAdvertisement(Context context, UserCase userCase, String currentProductName) {
        // currentProductName must not be null, or replace throws. For example, "My App" becomes
        // "MyApp", which feeds every store lookup below and is also stored as sourceApp.
        String sourceApp = currentProductName.replace(" ", "");
        NeroAdvEntity neroAdvertisement;
        // Both NSP cases share one store target, as do both WiFiTransfer cases; each pair differs
        // only in image and description.
        switch (userCase) {
            case Receiver_Play_to_mobile:
                neroAdvertisement = new NeroAdvEntity(R.mipmap.ms_adv_receiver,
                        context.getString(R.string.common_ad_play_to_mobile_from_pc),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlReceiver(sourceApp)));
                neroAdvertisement.targetApp = "Receiver";
                break;
            case NSP_PlayToTV:
                neroAdvertisement = new NeroAdvEntity(R.mipmap.ms_adv_nsp1,
                        context.getString(R.string.common_ad_play_to_tv),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlNsp(sourceApp)));
                neroAdvertisement.targetApp = "NSP";
                break;
            case AirBurn_BurnOnPC:
                neroAdvertisement = new NeroAdvEntity(R.mipmap.ms_adv_airburn,
                        context.getString(R.string.common_ad_burn_on_pc),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlFormatAirburn(sourceApp)),
                        true);
                neroAdvertisement.targetApp = "AirBurn";
                break;
            case BIU_Backup_To_PC:
                neroAdvertisement = new NeroAdvEntity(R.mipmap.ms_adv_biu,
                        context.getString(R.string.common_ad_back_to_pc),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlFormatBiu(sourceApp)));
                neroAdvertisement.targetApp = "BIU";
                break;
            case DriveSpan_Consolidate_All_Your_Devices:
                neroAdvertisement = new NeroAdvEntity(R.mipmap.ms_adv_drivespan,
                        context.getString(R.string.common_ad_consolidate_all_your_devices),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlFormatDrivespan(sourceApp)));
                neroAdvertisement.targetApp = "DriveSpan";
                break;
            case NERO_STREAM_STICK:
                neroAdvertisement = new NeroAdvEntity(R.mipmap.ms_adv_nesfs,
                        context.getString(R.string.make_your_tv_smarter),
                        SharedData.getNeroStreamStickUrl(sourceApp));
                neroAdvertisement.targetApp = "NSS";
                break;
            case NSP_PlayToTVFromPC:
                neroAdvertisement = new NeroAdvEntity(R.mipmap.ms_adv_nsp2,
                        context.getString(R.string.common_ad_play_to_tv_from_pc),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlNsp(sourceApp)));
                neroAdvertisement.targetApp = "NSP";
                break;
            case WiFiTransfer_Consolidate_From_Mobile_Device:
                neroAdvertisement = new NeroAdvEntity(R.mipmap.ms_adv_wifitransfer_ds,
                        context.getString(R.string.common_ad_consolidate_from_mobile_device),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlWifitransfer(sourceApp)));
                neroAdvertisement.targetApp = "WiFiTransfer";
                break;
            case WiFiTransfer_Transfer_To_PC:
                neroAdvertisement = new NeroAdvEntity(R.mipmap.ms_adv_wifitransfer_pc,
                        context.getString(R.string.common_ad_transfer_to_pc),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlWifitransfer(sourceApp)));
                neroAdvertisement.targetApp = "WiFiTransfer";
                break;
            // Builds the same entity as BIU_Backup_To_PC. The compiler also needs this branch so
            // that neroAdvertisement is definitely assigned after the switch.
            default:
                neroAdvertisement = new NeroAdvEntity(R.mipmap.ms_adv_biu,
                        context.getString(R.string.common_ad_back_to_pc),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlFormatBiu(sourceApp)));
                neroAdvertisement.targetApp = "BIU";
                break;
        }
        // Assigned after the switch so that every branch, the default included, records the
        // stripped name.
        neroAdvertisement.sourceApp = sourceApp;
        return neroAdvertisement;
    }
}
