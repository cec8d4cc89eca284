/*
 * Supplies an animated expandable list with one group row per category and, under each group, a
 * single child row of play-now, achievements and leaderboards buttons. The constructor turns the
 * Category list into GroupItem objects. getGroupView picks a background image from the group's
 * alias. getRealChildView maps the same alias to a leaderboard id string and wires the three
 * buttons to the listener held by the MainMenuFragment. Both view methods reuse convertView and
 * keep their looked-up views in a holder stored as the view's tag, so findViewById runs only when
 * a row is first inflated.
 */
package com.alnerel.icofradequiz.helpers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnerel.icofradequiz.MainMenuFragment;
import com.alnerel.icofradequiz.R;
import com.alnerel.icofradequiz.gson.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private LayoutInflater inflater;

    private List<GroupItem> items;

    /**
     * Its mListener field receives every button click from the child rows.
     */
    private MainMenuFragment mainMenuFragment;

    /**
     * Used to read leaderboard ids from string resources.
     */
    private Context context;

    public static class ChildItem {
        public String title;
    }

    /**
     * Buttons of a child row, found once at inflation and kept in the row's tag for reuse.
     */
    public static class ChildHolder {
        LinearLayout layout_item_category;
        Button menu_playnow_button;
        Button achievements_button;
        Button leaderboards_button;
    }

    /**
     * alias selects both the background image and the leaderboard; items holds the group's
     * children.
     */
    public static class GroupItem {
        public String title;
        public String alias;
        public List<ChildItem> items = new ArrayList<ChildItem>();
    }

    public static class GroupHolder {
        ImageView category_background;
    }

    /**
     * The fragment must be a MainMenuFragment, or the cast throws ClassCastException; an empty
     * category list yields no groups.
     */
    public CategoryAdapter(Context context, Fragment fragment, ArrayList<Category> categories) {
        inflater = LayoutInflater.from(context);
        this.context = context;

        this.mainMenuFragment = ((MainMenuFragment) fragment);
        // One group with a single child per category
        items = new ArrayList<>();

        for (Category category: categories) {
            GroupItem item = new GroupItem();

            item.title = category.title;
            item.alias = category.alias;

            // Each group gets exactly one child, so every category expands to one row of buttons;
            // the child's title is the fixed text "item".
            ChildItem child = new ChildItem();

            child.title = "item";

            item.items.add(child);

            items.add(item);
        }
    }

    /**
     * Replaces the group list as a whole, so each GroupItem must already carry its children.
     */
    public void setData(List<GroupItem> items){
        this.items = items;
    }

    @Override
    public ChildItem getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getRealChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildHolder holder;
        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // buttons are cached; otherwise the holder is taken from the tag.
        if (convertView == null) {
            holder = new ChildHolder();
            convertView = inflater.inflate(R.layout.item_category_child, parent, false);

            holder.layout_item_category = (LinearLayout) convertView.findViewById(R.id.layout_item_category);
            holder.menu_playnow_button = (Button) convertView.findViewById(R.id.menu_playnow);
            holder.achievements_button = (Button) convertView.findViewById(R.id.achievements_button);
            holder.leaderboards_button = (Button) convertView.findViewById(R.id.leaderboards_button);

            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        // Fetched through getGroup, so the alias drives both the leaderboard lookup and the
        // play-now callback.
        final GroupItem group = getGroup(groupPosition);

        // Maps the group's alias to its leaderboard id; for example, "madrid" reads
        // R.string.leaderboard_madrid. An alias with no case leaves the empty string, which is
        // then passed on to the callbacks.
        String leaderboard = "";

        // Different leaderboards for each category
        switch (group.alias){
            case "malaga":
                leaderboard = context.getString(R.string.leaderboard_mlaga);
                break;
            case "cordoba":
                leaderboard = context.getString(R.string.leaderboard_crdoba);
                break;
            case "granada":
                leaderboard = context.getString(R.string.leaderboard_granada);
                break;
            case "huelva":
                leaderboard = context.getString(R.string.leaderboard_huelva);
                break;
            case "sevilla":
                leaderboard = context.getString(R.string.leaderboard_sevilla);
                break;
            case "velezmalaga":
                leaderboard = context.getString(R.string.leaderboard_vlez_mlaga);
                break;
            case "zamora":
                leaderboard = context.getString(R.string.leaderboard_zamora);
                break;
            case "avila":
                leaderboard = context.getString(R.string.leaderboard_vila);
                break;
            case "madrid":
                leaderboard = context.getString(R.string.leaderboard_madrid);
                break;
            case "salamanca":
                leaderboard = context.getString(R.string.leaderboard_salamanca);
                break;
            case "puentegenil":
                leaderboard = context.getString(R.string.leaderboard_puente_genil);
                break;
            case "baeza":
                leaderboard = context.getString(R.string.leaderboard_baeza);
                break;
            case "hellin":
                leaderboard = context.getString(R.string.leaderboard_helln);
                break;
            case "cuenca":
                leaderboard = context.getString(R.string.leaderboard_cuenca);
                break;
            case "murcia":
                leaderboard = context.getString(R.string.leaderboard_murcia);
                break;
            case "fernan":
                leaderboard = context.getString(R.string.leaderboard_fernn_nez);
                break;
        }

        // Increase padding
        holder.layout_item_category.setPadding(30,30,30,30);

        // A final copy lets the anonymous listeners capture it; it holds the leaderboard id and is
        // passed both to the leaderboards callback and as the second argument when a game starts.
        final String categoryId = leaderboard;

        // Listeners are reattached on every bind, so a recycled row acts on the group it currently
        // shows rather than the one it was created for.
        holder.leaderboards_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainMenuFragment.mListener.onShowLeaderboardsRequested(categoryId);
            }
        });

        holder.achievements_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainMenuFragment.mListener.onShowAchievementsRequested();
            }
        });

        holder.menu_playnow_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a game with the category alias and its leaderboard id.
                mainMenuFragment.mListener.onStartGameRequested(group.alias, categoryId);

            }
        });

        return convertView;
    }

    /**
     * This is one for every group built by the constructor.
     */
    @Override
    public int getRealChildrenCount(int groupPosition) {
        return items.get(groupPosition).items.size();
    }

    @Override
    public GroupItem getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    /**
     * Group and child ids are simply their positions.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupHolder holder;
        // Uses the same recycling pattern as the child rows, with only the background image
        // cached.
        if (convertView == null) {
            holder = new GroupHolder();
            convertView = inflater.inflate(R.layout.item_category, parent, false);
            holder.category_background = (ImageView) convertView.findViewById(R.id.category_background);

            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        GroupItem item = items.get(groupPosition);

        // An alias with no case leaves whatever image the recycled view already showed, and sets
        // none on a newly inflated row.
        switch (item.alias){
            case "malaga":
                holder.category_background.setImageResource(R.drawable.categoria_malaga);
                break;
            case "cordoba":
                holder.category_background.setImageResource(R.drawable.categoria_cordoba);
                break;
            case "velezmalaga":
                holder.category_background.setImageResource(R.drawable.categoria_velez);
                break;
            case "huelva":
                holder.category_background.setImageResource(R.drawable.categoria_huelva);
                break;
            case "zamora":
                holder.category_background.setImageResource(R.drawable.categoria_zamora);
                break;
            case "avila":
                holder.category_background.setImageResource(R.drawable.categoria_avila);
                break;
            case "madrid":
                holder.category_background.setImageResource(R.drawable.categoria_madrid);
                break;
            case "salamanca":
                holder.category_background.setImageResource(R.drawable.categoria_salamanca);
                break;
            case "granada":
                holder.category_background.setImageResource(R.drawable.categoria_granada);
                break;
            case "puentegenil":
                holder.category_background.setImageResource(R.drawable.categoria_puentegenil);
                break;
            case "baeza":
                holder.category_background.setImageResource(R.drawable.categoria_baeza);
                break;
            case "sevilla":
                holder.category_background.setImageResource(R.drawable.categoria_sevilla);
                break;
            case "hellin":
                holder.category_background.setImageResource(R.drawable.categoria_hellin);
                break;
            case "cuenca":
                holder.category_background.setImageResource(R.drawable.categoria_cuenca);
                break;
            case "murcia":
                holder.category_background.setImageResource(R.drawable.categoria_murcia);
                break;
            case "fernan":
                holder.category_background.setImageResource(R.drawable.categoria_fernannunez);
                break;
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Every child row may be selected.
     */
    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }
}
