package com.dorvevik.car.wallpapers;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of a viewer: a photo from the assets with its title and caption. A long press on the
 * photo opens the activity's context menu.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ARG_ASSET_PATH = "asset_path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captions_visible";

    private ReadingState readingState;
    private TextView captionView;

    /**
     * @return a page for the photo at the asset path, its caption shown or hidden as given
     */
    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
            boolean captionsVisible, ReadingState readingState) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        fragment.readingState = readingState;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer_page, container, false);
        Bundle args = getArguments();
        if (readingState == null) {
            // a page restored after recreation
            readingState = ReadingState.getInstance(getActivity());
        }
        String assetPath = args.getString(ARG_ASSET_PATH);
        ImageView photoView = view.findViewById(R.id.photo);
        photoView.setTag(assetPath);
        BitmapDrawable drawable = readingState.loadDrawable(assetPath,
                new ImageLoadTask(photoView, assetPath));
        if (drawable != null) {
            photoView.setImageDrawable(drawable);
            photoView.setTag(null);
        }
        registerForContextMenu(photoView);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString(ARG_TITLE));
        captionView = view.findViewById(R.id.caption);
        captionView.setText(args.getString(ARG_CAPTION));
        applyCaptionVisible();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        captionView = null;
    }

    /**
     * Shows or hides the caption; the state is kept with the page's arguments, so it holds when
     * the page is restored.
     * @param fromUserInteraction whether the user asked for the change (it applies at once
     *   either way)
     */
    public void setCaptionVisible(boolean visible, boolean fromUserInteraction) {
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        applyCaptionVisible();
    }

    private void applyCaptionVisible() {
        if (captionView != null) {
            captionView.setVisibility(getArguments().getBoolean(ARG_CAPTIONS_VISIBLE)
                    ? View.VISIBLE : View.GONE);
        }
    }
}
