/*
 * Binds package rows from a cursor of PackageModel objects. Each row gets the title, a marker
 * shown while the package has not been seen, and a thumbnail loaded through ImageLoader, or a
 * placeholder when there is no image URL. Binding also clears a package's new flag and writes that
 * change to the database, so displaying a row has a side effect.
 */
package com.zennerex.BonAppetit.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.api.model.PackageModel;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.database.cursor_tools.ModelCursor;
import com.zennerex.BonAppetit.imagecache_lite.ImageLoader;
import com.zennerex.BonAppetit.view.SpinnerImageView;

public class PackageCursorAdapter extends CursorAdapter {
    private ImageLoader mImageLoader;

    public PackageCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
        // mContext is the field set by the CursorAdapter super constructor, so this line has to
        // come after super.
        mImageLoader = ImageLoader.getInstance(mContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.package_list_item, parent, false);
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.mainImage = (SpinnerImageView) convertView.findViewById(R.id.package_list_image);
            viewHolder.title = (TextView) convertView.findViewById(R.id.package_list_title);
            viewHolder.arrow = (ImageView) convertView.findViewById(R.id.package_list_arrow);
            viewHolder.optionalImage = (ImageView) convertView.findViewById(R.id.package_list_option);
            convertView.setTag(viewHolder);
        }

        // The cursor must be a ModelCursor that yields PackageModel; any other cursor throws at
        // this cast.
        PackageModel packageModel = (PackageModel) ((ModelCursor) cursor).getModel();
        viewHolder.title.setText(packageModel.getName());
        // INVISIBLE keeps the marker's space in the layout when it is hidden.
        viewHolder.optionalImage.setVisibility(!packageModel.isShowed() ? View.VISIBLE : View.INVISIBLE);
        String thumbnail = packageModel.getImageUrl();
        // A null or empty URL shows the empty_img placeholder, and setting it explicitly replaces
        // any thumbnail left on a recycled row.
        if(thumbnail != null && !"".equals(thumbnail)) {
            SpinnerImageView imageView = viewHolder.mainImage;
            mImageLoader.loadBitmap(thumbnail, imageView, 0);
        } else {
            viewHolder.mainImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.empty_img));
        }
        // mark a package as seen once it has been displayed
        if(packageModel.isNew()) {
            packageModel.setIsNew(false);
            DbAdapter.updatePackageIsNew(mContext, packageModel);
        }


    }

    class ViewHolder {
        SpinnerImageView mainImage;
        TextView title;
        ImageView optionalImage;
        ImageView arrow;
    }
}
