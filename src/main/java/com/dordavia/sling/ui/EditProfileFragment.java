/*
 * Fills a profile form from the signed-in user and LoginController's country list, and sends edits
 * through LoginController.editProfile. Replies arrive as events on EventBus channel 8, which this
 * fragment listens to only while its view exists: success closes the activity and each failure
 * code shows its own message. A picked image is copied to the profile-picture folder under the
 * user's name, shown, and uploaded with FileUploader. A completed upload sends its remote key
 * through updateProfilePic, and a failed or cancelled one schedules a retry.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.common.framework.logging.Logger;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.EditProfileDetails;
import com.dordavia.sling.model.UpdateUserProfilePic;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.network.FileUploader;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The signed-in user's profile: full name, display name, email and country, saved through
 * LoginController.editProfile (replies on channel 8), and the profile picture picked from the
 * device, uploaded and then confirmed.
 */
public class EditProfileFragment extends BaseFragment implements View.OnClickListener, EventListener {

    /**
     * Request code that identifies the picker's result in onActivityResult.
     */
    private static final int REQ_PICK_PICTURE = 1201;

    private EditText fullNameView;
    private EditText displayNameView;
    private EditText emailView;
    private Spinner countryView;
    private ImageView pictureView;
    /**
     * Kept in the same order as the spinner entries, so the spinner position indexes it directly
     * on save.
     */
    private ArrayList<Country> countries;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_edit_profile, container, false);
        fullNameView = (EditText) view.findViewById(R.id.etFullName);
        displayNameView = (EditText) view.findViewById(R.id.etDisplayName);
        emailView = (EditText) view.findViewById(R.id.etEmail);
        countryView = (Spinner) view.findViewById(R.id.spCountry);
        pictureView = (ImageView) view.findViewById(R.id.ivProfilePic);

        countries = LoginController.getInstance().getCountries();
        ArrayList<String> names = new ArrayList<>();
        for (Country country : countries) {
            names.add(country.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryView.setAdapter(adapter);

        UtterUser self = UserManager.getInstance().getSelfUser();
        // The device's current country is the default; a non-empty country code stored on the user
        // replaces it.
        String iso = LoginController.getInstance().getCurrentCountryIso();
        if (self != null) {
            fullNameView.setText(self.getFullName());
            displayNameView.setText(self.getDisplayName());
            emailView.setText(self.getUserEmail());
            if (StringUtils.isNotEmpty(self.getCountryISOCode())) {
                iso = self.getCountryISOCode();
            }
        }
        // getCountryIndex maps the ISO code to a position in the same list the spinner shows.
        countryView.setSelection(LoginController.getInstance().getCountryIndex(iso));
        // Shows a previously saved local picture if the file exists.
        showPicture();

        view.findViewById(R.id.btnSaveProfile).setOnClickListener(this);
        view.findViewById(R.id.btnChangeProfilePic).setOnClickListener(this);
        pictureView.setOnClickListener(this);
        // Paired with unregister in onDestroyView, so replies to a save reach this fragment only
        // while its view exists.
        EventBus.getInstance().getChannel(8).register(this, 1000);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().getChannel(8).unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Any click target other than Save, meaning the picture and its button, opens the image
        // picker.
        if (v.getId() != R.id.btnSaveProfile) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQ_PICK_PICTURE);
            return;
        }
        String userName = UserManager.getInstance().getSelfUserName();
        // Built only to run the required-field check on the trimmed names before anything is sent.
        UtterUser edited = new UtterUser(userName);
        edited.setFullName(fullNameView.getText().toString().trim());
        edited.setDisplayName(displayNameView.getText().toString().trim());
        if (!LoginController.getInstance().hasRequiredProfileFields(edited)) {
            UiUtils.showToastById(R.string.err_profile_required_fields, Toast.LENGTH_SHORT);
            return;
        }
        UtterUser self = UserManager.getInstance().getSelfUser();
        // Sends the stored user's contact number if there is one; otherwise it uses
        // USER_CONTACT_NO from preferences, or an empty string.
        String contactNo = self != null && StringUtils.isNotEmpty(self.getContactNo()) ? self.getContactNo()
                : Preferences.getInstance().getString("USER_CONTACT_NO", "");
        hideKeyboard();
        // Email, contact number and country go straight into the request; only the full and
        // display names pass through the required-field check.
        LoginController.getInstance().editProfile(new EditProfileDetails(userName, edited.getFullName(), edited.getDisplayName(),
                emailView.getText().toString().trim(), contactNo,
                countries.get(countryView.getSelectedItemPosition()).getISOCode()));
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        // Returns 2 for the events handled here and 3 for any other event on the channel.
        switch (eventId) {
            case 105:
                UiUtils.showToastById(R.string.msg_profile_saved, Toast.LENGTH_SHORT);
                // A successful save closes the hosting activity, not just the fragment.
                getActivity().finish();
                return 2;
            case 106:
                UiUtils.showToastById(R.string.err_profile_not_saved, Toast.LENGTH_SHORT);
                return 2;
            case 107:
                // The server refused the signed-in user: ScrHome signs a blocked user out.
                Preferences.getInstance().putBoolean("IS_USER_BLOCKED", true);
                UiUtils.showToastById(R.string.err_profile_unauthorized, Toast.LENGTH_LONG);
                return 2;
            // Events 94 and 205 report a contact number or a display name that is already taken.
            case 94:
                UiUtils.showToastById(R.string.err_profile_contact_taken, Toast.LENGTH_SHORT);
                return 2;
            case 205:
                UiUtils.showToastById(R.string.err_profile_display_name_taken, Toast.LENGTH_SHORT);
                return 2;
            default:
                return 3;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled pick and a result with no content URI.
        if (requestCode != REQ_PICK_PICTURE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        final String userName = UserManager.getInstance().getSelfUserName();
        // One file per user, so a new pick overwrites the previous one, and showPicture reads this
        // same path.
        String localPath = StoragePaths.getProfilePictureDirectory() + File.separator + userName;
        try {
            // The picked content is copied through the content resolver, so the upload always
            // works from a local file.
            FileUtils.copy(getActivity().getContentResolver().openInputStream(data.getData()), localPath);
        } catch (IOException e) {
            Logger.log(6, "EditProfileFragment", "Cannot copy the picked picture: " + e.getMessage());
            UiUtils.showToastById(R.string.err_profile_not_saved, Toast.LENGTH_SHORT);
            return;
        }
        showPicture();
        // The flag is cleared before the transfer and set again only on completion, so an
        // interrupted upload leaves it false.
        Preferences.getInstance().putBoolean("PROFILE_PICTURE_UPLOADED", false);
        // The remote key is the upload folder plus the user name, matching the local file name.
        final String remoteKey = FileUploader.getInstance().getProfilePictureFolder() + userName;
        FileUploader.getInstance().upload(localPath, remoteKey, new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    // On completion the pending retry is cancelled, the flag is set, and the
                    // server receives the picture's key.
                    LoginController.getInstance().cancelProfilePicRetry();
                    Preferences.getInstance().putBoolean("PROFILE_PICTURE_UPLOADED", true);
                    LoginController.getInstance().updateProfilePic(new UpdateUserProfilePic(userName, remoteKey));
                } else if (state == TransferState.FAILED || state == TransferState.CANCELED) {
                    // Failed and cancelled transfers both schedule a retry; other states leave
                    // everything unchanged.
                    LoginController.getInstance().scheduleProfilePicRetry();
                }
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
            }

            @Override
            public void onError(int id, Exception ex) {
                // Errors are only logged here; any retry depends on a FAILED or CANCELED state
                // reaching onStateChanged.
                Logger.log(3, "EditProfileFragment", "Profile picture upload error: " + ex);
            }
        }, null);
    }

    private void showPicture() {
        String path = StoragePaths.getProfilePictureDirectory() + File.separator + UserManager.getInstance().getSelfUserName();
        // Only an existing file is shown; otherwise the view keeps the image it already has.
        if (new File(path).isFile()) {
            // Decoded for a 200 by 200 target size.
            pictureView.setImageBitmap(ImageUtils.decodeSampledBitmap(path, 200, 200));
        }
    }
}
