/*
 * Builds the certificate view from the host ScrCertificate's product and the signed-in user, and
 * renders it to a PNG on request. Locking depends on a count of the product's topics: every trend
 * of every chapter, taken from ChapterManager and CatalogueManager with separators skipped. A
 * topic counts as done once the user's bot script has a non-zero completion time. The static
 * isLocked check and the remaining-topics message both use this same count, so they always agree.
 */
package com.dordavia.sling.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.common.framework.logging.Logger;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserBotScriptDao;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.livechat.ChapterManager;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserBotScript;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.Chapter;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * The certificate of completion of the host's product: the user's name, the product and today's
 * date. It follows the host's locked extra (see isLocked): while locked it says how many topics are
 * left and the host offers no save.
 */
public class CertificateFragment extends BaseFragment {

    private View certificateView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_certificate, container, false);
        // The fragment must be hosted by ScrCertificate; any other activity throws
        // ClassCastException here.
        ScrCertificate host = (ScrCertificate) getActivity();
        Product product = host.getProduct();
        certificateView = view.findViewById(R.id.llCertificate);
        UtterUser self = UserManager.getInstance().getSelfUser();
        // Prefers the full name, falls back to the display name, and shows nothing when no user is
        // signed in.
        String name = self == null ? "" : StringUtils.isNotEmpty(self.getFullName()) ? self.getFullName() : self.getDisplayName();
        ((TextView) view.findViewById(R.id.tvCertificateName)).setText(name);
        ((TextView) view.findViewById(R.id.tvCertificateProduct)).setText(product == null ? "" : product.getProductName());
        ((TextView) view.findViewById(R.id.tvCertificateDate)).setText(DateFormat.getDateInstance(DateFormat.LONG).format(new Date()));

        if (host.locked) {
            // With no product both counts are 0, so the message reads 0 left of 0.
            int[] count = product == null ? new int[2] : countTopics(product.getProductId());
            TextView lockedView = (TextView) view.findViewById(R.id.tvCertificateLocked);
            // Remaining is total minus completed: with 3 of 5 done, the arguments are 2 and 5.
            lockedView.setText(getString(R.string.msg_certificate_locked, count[1] - count[0], count[1]));
            lockedView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /** Locked until every topic of the product is completed; the host gets this as its extra. */
    static boolean isLocked(int productId) {
        int[] count = countTopics(productId);
        // A product with no topics stays locked. With 5 topics it unlocks only when all 5 are
        // completed, so 4 of 5 still returns true.
        return count[1] == 0 || count[0] < count[1];
    }

    /** {completed, total} topics of the product, separators aside. */
    private static int[] countTopics(int productId) {
        int[] count = new int[2];
        // One DAO serves the whole count and is queried once per topic, using the signed-in user's
        // name and the trend's bot file.
        UserBotScriptDao dao = new UserBotScriptDao();
        for (Chapter chapter : ChapterManager.getInstance().getChapters(productId)) {
            for (Trend trend : CatalogueManager.getInstance().getTrends(chapter.getChapterId())) {
                if (trend.getIsSeparator() == 1) {
                    continue;
                }
                count[1]++;
                UserBotScript script = dao.findScript(UserManager.getInstance().getSelfUserName(), trend.getBotFileName());
                // A script that exists but has a zero completion time does not count as completed.
                if (script != null && script.getBotCompletionTimeStamp() != 0) {
                    count[0]++;
                }
            }
        }
        return count;
    }

    /** Writes the certificate as a PNG in the app folder and says where. */
    public void saveCertificate() {
        // A view that has not been laid out yet has a width or height of 0, which createBitmap
        // rejects, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, certificateView.getWidth()), Math.max(1, certificateView.getHeight()), Bitmap.Config.ARGB_8888);
        certificateView.draw(new Canvas(bitmap));
        File folder = new File(StoragePaths.getAppFolderPath(), "Certificates");
        // Creates the folder if needed; if that fails, opening the file throws and the error toast
        // is shown instead.
        folder.mkdirs();
        // The millisecond timestamp gives each save a new file name.
        File file = new File(folder, "certificate_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The toast shows the saved path so the user can find the file.
            UiUtils.showToast(getString(R.string.msg_certificate_saved, file.getPath()), Toast.LENGTH_LONG);
        } catch (IOException e) {
            Logger.log(6, "CertificateFragment", "Cannot save the certificate: " + e.getMessage());
            UiUtils.showToastById(R.string.error_occurred, Toast.LENGTH_SHORT);
        }
    }
}
