/*
 * Builds the 我的 tab's view each time onCreateView runs, from the stored user and the menu objects
 * returned by the personal_center endpoint. No state outlives the view.
 */
package com.chat.uikit.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.PersonalInfoMenu;
import com.chat.base.entity.UserInfoEntity;
import com.chat.uikit.R;
import com.chat.uikit.databinding.FragMyLayoutBinding;

import java.util.ArrayList;
import java.util.List;

/** The 我的 tab: the signed-in user's name and account, and the `personal_center` menus. */
public class MyFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragMyLayoutBinding binding = FragMyLayoutBinding.inflate(inflater, container, false);
        // With no stored user the name and account views keep whatever the layout sets.
        UserInfoEntity user = WKConfig.getInstance().getUserInfo();
        if (user != null) {
            binding.nameTv.setText(user.name);
            binding.accountTv.setText(user.uid);
        }
        List<PersonalInfoMenu> menus = new ArrayList<>();
        // Results that are not PersonalInfoMenu objects are skipped; menus are collected once per
        // view, so endpoints registered later appear only after the view is created again.
        for (Object menu : EndpointManager.getInstance().invokes("personal_center", requireContext())) {
            if (menu instanceof PersonalInfoMenu) menus.add((PersonalInfoMenu) menu);
        }
        BaseQuickAdapter<PersonalInfoMenu, BaseViewHolder> adapter =
                new BaseQuickAdapter<PersonalInfoMenu, BaseViewHolder>(R.layout.item_personal_menu, menus) {
                    @Override
                    protected void convert(@NonNull BaseViewHolder holder, PersonalInfoMenu item) {
                        // The icon, title and subtitle come straight from the menu item, so every
                        // row uses the same layout whatever it holds.
                        holder.setImageResource(R.id.menuIv, item.imgResourceID);
                        holder.setText(R.id.menuTitleTv, item.text);
                        holder.setText(R.id.menuSubtitleTv, item.subtitle);
                        // The click listener is set again on every bind, so a recycled row always
                        // acts for the item it now shows; a null click does nothing.
                        holder.itemView.setOnClickListener(view -> {
                            if (item.iPersonalInfoMenuClick != null) item.iPersonalInfoMenuClick.onClick();
                        });
                    }
                };
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.recyclerView.setAdapter(adapter);
        return binding.getRoot();
    }
}
