/*
 * Fragment that shows one image file, whose path comes from the "filename" argument, in the
 * page_image view of fragment_custom_page. onCreateView inflates the layout and keeps the host
 * activity before calling loadPage, which needs both. Its FragmentCallback methods have empty
 * bodies, so events, toasts and log calls sent to it have no effect.
 */
package jp.gartador.bacchus.common.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.HashMap;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;

public class CustomPageFragment extends Fragment implements AbstractCommonFragment.FragmentCallback {
    String tag = "CustomPageFragment";
    private View rootView;
    RootActivityImpl activity;
    public ImageView pageImage;
    public HashMap<Integer, Point> sizes = new HashMap<>();
    String fileName;

    @Override
    public void openPage(String url, NavigationButton button) {

    }

    @Override
    public void showToast(String message) {

    }

    @Override
    public void sendEvent(String targetLocation, String action, Object objects) {

    }

    @Override
    public void logEvent(String tag, String message, Object object) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_custom_page, container, false);
        // The host activity must be a RootActivityImpl; loadPage reads its getAccelX factor.
        activity = (RootActivityImpl) getActivity();
        Bundle args = getArguments();

        fileName = args.getString("filename");

        loadPage();
        return rootView;
    }

    /**
     * Any exception is caught, so if the file cannot be decoded or scaled the view is left without
     * an image.
     */
    private void loadPage(){
        try {
            pageImage = rootView.findViewById(R.id.page_image);
            Bitmap source = BitmapFactory.decodeFile(new File(fileName).getAbsolutePath());
            // Width and height are multiplied by getAccelX and passed as floats to
            // CommonUtils.scaleBitmap; a 400x300 file with factor 1.5 asks for 600x450.
            if (activity.getAccelX() != 1.0f) {
                source = CommonUtils.scaleBitmap(source, source.getWidth()
                                * activity.getAccelX(), source.getHeight()
                                * activity.getAccelX());
            }

            pageImage.setImageBitmap(source);
            // WRAP_CONTENT lets the view size itself to the bitmap.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            pageImage.setLayoutParams(params);
        }catch (Exception e){
        }
    }
}
