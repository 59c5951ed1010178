/*
 * Builds a two-level place picker screen. onCreate inflates the layout, hides the title bar's
 * track button, fills mPlaces through initialPlaces and hands that nested list to a GroupsAdapter
 * shown in a ListView. mPlaces holds ten groups in a fixed order. Group 0 is a single entry with
 * code "-1" whose name comes from a string resource, and the other nine hold hard-coded place
 * names with nine-digit string codes. Every entry is a map with the keys "PlaceCode" and
 * "PlaceName", and only "PlaceName" is named in the adapter's bindings.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.starnetgps.gis.android.ui.GroupsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mSettings, mPlaces, mAdapter, mGTBPlaceSetting and mLVPlaces get their values in onCreate, with
 * mPlaces filled through initialPlaces, so code that runs before onCreate sees them as null.
 */
public class PlaceSettingPage extends Activity {
    protected GPSClientSettings mSettings = null;

    /**
     * The outer index is the group position and the inner index is the item position within that
     * group, so mPlaces.get(1).get(0) is the map with code "101230101". The wildcard element type
     * lets the List<Map<String, Object>> groups built in initialPlaces be added without casts.
     */
    protected List<List<? extends Map<String, ?>>> mPlaces = null;

    /**
     * Typed as BaseAdapter but holds a GroupsAdapter, built once in onCreate over whatever list
     * mPlaces referenced at that moment.
     */
    protected BaseAdapter mAdapter = null;

    protected GpsTitleBar mGTBPlaceSetting = null;

    protected EditText mETPlace = null;

    protected Button mBTNLocating = null;

    protected ListView mLVPlaces = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null and the
        // calls on the title bar and list view throw NullPointerException.
        setContentView(R.layout.place_setting_page);

        mSettings = new GPSClientSettings(this);

        mGTBPlaceSetting = (GpsTitleBar) this.findViewById(R.id.gtbPlaceSetting);
        // GONE both hides the track button and removes the space it would take, so only the title
        // from R.string.place_select shows in the bar.
        mGTBPlaceSetting.getTrackButton().setVisibility(View.GONE);
        mGTBPlaceSetting.setBarTitle(getString(R.string.place_select));

        // This call has to come before the adapter is built, because mPlaces is passed as an
        // argument and would still be null otherwise.
        initialPlaces();
        // The arguments name R.layout.place_group and R.id.gvPlaceGroup for groups, with empty key
        // and id arrays, and R.layout.place_item for items, pairing the map key "PlaceName" with
        // R.id.tvPlace. That key must match the literal used in initialPlaces exactly; renaming it
        // in only one place leaves the item text unbound.
        mAdapter = new GroupsAdapter(this, mPlaces, R.layout.place_group, new String[] {
        }, new int[] {
        }, R.id.gvPlaceGroup, R.layout.place_item, new String[] {
            "PlaceName"
        }, new int[] {
            R.id.tvPlace
        });
        mLVPlaces = (ListView) this.findViewById(R.id.lvPlaces);
        // Attaching the adapter is the last step, after mPlaces and the adapter are both complete.
        mLVPlaces.setAdapter(mAdapter);
    }

    /**
     * Fills mPlaces with ten groups in display order, 72 entries in all. For groups 1 to 9 the
     * seventh digit of each code equals the group position: group 3 codes are 1012303xx and group
     * 9 codes are 1012309xx. Codes are stored as strings, so any lookup by code must compare
     * strings, not numbers.
     */
    protected void initialPlaces() {
        // A new outer list is assigned on each call, so calling this again replaces the data
        // rather than appending to it, and mAdapter keeps the list it was built with.
        mPlaces = new ArrayList<List<? extends Map<String, ?>>>();
        List<Map<String, Object>> autoLocating = new ArrayList<Map<String, Object>>();
        Map<String, Object> place = new HashMap<String, Object>();
        // "-1" is the only code outside the nine-digit pattern, which makes this entry
        // distinguishable from the fixed places by its code alone.
        place.put("PlaceCode", "-1");
        // This is the only display name taken from resources; every other PlaceName in this method
        // is a fixed literal and does not change with the device language.
        place.put("PlaceName", getString(R.string.locating));
        autoLocating.add(place);
        // Added first, so it always sits at group position 0 and is a group of exactly one item.
        mPlaces.add(autoLocating);

        // Group 1 has ten entries. Codes run 101230101 through 101230108 and then 101230110 and
        // 101230111, so the last two digits equal item position plus one only for positions 0 to
        // 7; position 8 holds 101230110.
        List<Map<String, Object>> fuzhouArea = new ArrayList<Map<String, Object>>();
        // Each place gets its own HashMap, so changing one entry's values never touches another
        // entry.
        Map<String, Object> place1 = new HashMap<String, Object>();
        place1.put("PlaceCode", "101230101");
        place1.put("PlaceName", "福州");
        fuzhouArea.add(place1);
        Map<String, Object> place2 = new HashMap<String, Object>();
        place2.put("PlaceCode", "101230102");
        place2.put("PlaceName", "闽清");
        fuzhouArea.add(place2);
        Map<String, Object> place3 = new HashMap<String, Object>();
        place3.put("PlaceCode", "101230103");
        place3.put("PlaceName", "闽侯");
        fuzhouArea.add(place3);
        Map<String, Object> place4 = new HashMap<String, Object>();
        place4.put("PlaceCode", "101230104");
        place4.put("PlaceName", "罗源");
        fuzhouArea.add(place4);
        Map<String, Object> place5 = new HashMap<String, Object>();
        place5.put("PlaceCode", "101230105");
        place5.put("PlaceName", "连江");
        fuzhouArea.add(place5);
        Map<String, Object> place6 = new HashMap<String, Object>();
        place6.put("PlaceCode", "101230106");
        place6.put("PlaceName", "马祖");
        fuzhouArea.add(place6);
        Map<String, Object> place7 = new HashMap<String, Object>();
        place7.put("PlaceCode", "101230107");
        place7.put("PlaceName", "永泰");
        fuzhouArea.add(place7);
        Map<String, Object> place8 = new HashMap<String, Object>();
        place8.put("PlaceCode", "101230108");
        place8.put("PlaceName", "平潭");
        fuzhouArea.add(place8);
        Map<String, Object> place9 = new HashMap<String, Object>();
        place9.put("PlaceCode", "101230110");
        place9.put("PlaceName", "长乐");
        fuzhouArea.add(place9);
        Map<String, Object> place10 = new HashMap<String, Object>();
        place10.put("PlaceCode", "101230111");
        place10.put("PlaceName", "福清");
        fuzhouArea.add(place10);
        // Added second, so this group is at position 1.
        mPlaces.add(fuzhouArea);

        // Group 2 has two entries, codes 101230201 and 101230202.
        List<Map<String, Object>> xiamenArea = new ArrayList<Map<String, Object>>();
        Map<String, Object> place11 = new HashMap<String, Object>();
        place11.put("PlaceCode", "101230201");
        place11.put("PlaceName", "厦门");
        xiamenArea.add(place11);
        Map<String, Object> place12 = new HashMap<String, Object>();
        place12.put("PlaceCode", "101230202");
        place12.put("PlaceName", "同安");
        xiamenArea.add(place12);
        // Added third, position 2.
        mPlaces.add(xiamenArea);

        // Group 3 has nine entries, codes 101230301 through 101230309; the last two digits equal
        // item position plus one, so position 8 is 101230309.
        List<Map<String, Object>> ningdeArea = new ArrayList<Map<String, Object>>();
        Map<String, Object> place13 = new HashMap<String, Object>();
        place13.put("PlaceCode", "101230301");
        place13.put("PlaceName", "宁德");
        ningdeArea.add(place13);
        Map<String, Object> place14 = new HashMap<String, Object>();
        place14.put("PlaceCode", "101230302");
        place14.put("PlaceName", "古田");
        ningdeArea.add(place14);
        Map<String, Object> place15 = new HashMap<String, Object>();
        place15.put("PlaceCode", "101230303");
        place15.put("PlaceName", "霞浦");
        ningdeArea.add(place15);
        Map<String, Object> place16 = new HashMap<String, Object>();
        place16.put("PlaceCode", "101230304");
        place16.put("PlaceName", "寿宁");
        ningdeArea.add(place16);
        Map<String, Object> place17 = new HashMap<String, Object>();
        place17.put("PlaceCode", "101230305");
        place17.put("PlaceName", "周宁");
        ningdeArea.add(place17);
        Map<String, Object> place18 = new HashMap<String, Object>();
        place18.put("PlaceCode", "101230306");
        place18.put("PlaceName", "福安");
        ningdeArea.add(place18);
        Map<String, Object> place19 = new HashMap<String, Object>();
        place19.put("PlaceCode", "101230307");
        place19.put("PlaceName", "柘荣");
        ningdeArea.add(place19);
        Map<String, Object> place20 = new HashMap<String, Object>();
        place20.put("PlaceCode", "101230308");
        place20.put("PlaceName", "福鼎");
        ningdeArea.add(place20);
        Map<String, Object> place21 = new HashMap<String, Object>();
        place21.put("PlaceCode", "101230309");
        place21.put("PlaceName", "屏南");
        ningdeArea.add(place21);
        // Added fourth, position 3.
        mPlaces.add(ningdeArea);

        // Group 4 has three entries, codes 101230401 through 101230403.
        List<Map<String, Object>> putianArea = new ArrayList<Map<String, Object>>();
        Map<String, Object> place22 = new HashMap<String, Object>();
        place22.put("PlaceCode", "101230401");
        place22.put("PlaceName", "莆田");
        putianArea.add(place22);
        Map<String, Object> place23 = new HashMap<String, Object>();
        place23.put("PlaceCode", "101230402");
        place23.put("PlaceName", "仙游");
        putianArea.add(place23);
        Map<String, Object> place24 = new HashMap<String, Object>();
        place24.put("PlaceCode", "101230403");
        place24.put("PlaceName", "秀屿港");
        putianArea.add(place24);
        // Added fifth, position 4.
        mPlaces.add(putianArea);

        // Group 5 has nine entries, codes 101230501 through 101230509, each code's last two digits
        // equal to its position plus one.
        List<Map<String, Object>> quanzhouArea = new ArrayList<Map<String, Object>>();
        Map<String, Object> place25 = new HashMap<String, Object>();
        place25.put("PlaceCode", "101230501");
        place25.put("PlaceName", "泉州");
        quanzhouArea.add(place25);
        Map<String, Object> place26 = new HashMap<String, Object>();
        place26.put("PlaceCode", "101230502");
        place26.put("PlaceName", "安溪");
        quanzhouArea.add(place26);
        Map<String, Object> place27 = new HashMap<String, Object>();
        place27.put("PlaceCode", "101230503");
        place27.put("PlaceName", "九仙山");
        quanzhouArea.add(place27);
        Map<String, Object> place28 = new HashMap<String, Object>();
        place28.put("PlaceCode", "101230504");
        place28.put("PlaceName", "永春");
        quanzhouArea.add(place28);
        Map<String, Object> place29 = new HashMap<String, Object>();
        place29.put("PlaceCode", "101230505");
        place29.put("PlaceName", "德化");
        quanzhouArea.add(place29);
        Map<String, Object> place30 = new HashMap<String, Object>();
        place30.put("PlaceCode", "101230506");
        place30.put("PlaceName", "南安");
        quanzhouArea.add(place30);
        Map<String, Object> place31 = new HashMap<String, Object>();
        place31.put("PlaceCode", "101230507");
        place31.put("PlaceName", "崇武");
        quanzhouArea.add(place31);
        Map<String, Object> place32 = new HashMap<String, Object>();
        place32.put("PlaceCode", "101230508");
        place32.put("PlaceName", "金山");
        quanzhouArea.add(place32);
        Map<String, Object> place33 = new HashMap<String, Object>();
        place33.put("PlaceCode", "101230509");
        place33.put("PlaceName", "晋江");
        quanzhouArea.add(place33);
        // Added sixth, position 5.
        mPlaces.add(quanzhouArea);

        // Group 6 has ten entries, codes 101230601 through 101230610, so position 9 maps to
        // 101230610.
        List<Map<String, Object>> zhangzhouArea = new ArrayList<Map<String, Object>>();
        Map<String, Object> place34 = new HashMap<String, Object>();
        place34.put("PlaceCode", "101230601");
        place34.put("PlaceName", "漳州");
        zhangzhouArea.add(place34);
        Map<String, Object> place35 = new HashMap<String, Object>();
        place35.put("PlaceCode", "101230602");
        place35.put("PlaceName", "长泰");
        zhangzhouArea.add(place35);
        Map<String, Object> place36 = new HashMap<String, Object>();
        place36.put("PlaceCode", "101230603");
        place36.put("PlaceName", "南靖");
        zhangzhouArea.add(place36);
        Map<String, Object> place37 = new HashMap<String, Object>();
        place37.put("PlaceCode", "101230604");
        place37.put("PlaceName", "平和");
        zhangzhouArea.add(place37);
        Map<String, Object> place38 = new HashMap<String, Object>();
        place38.put("PlaceCode", "101230605");
        place38.put("PlaceName", "龙海");
        zhangzhouArea.add(place38);
        Map<String, Object> place39 = new HashMap<String, Object>();
        place39.put("PlaceCode", "101230606");
        place39.put("PlaceName", "漳浦");
        zhangzhouArea.add(place39);
        Map<String, Object> place40 = new HashMap<String, Object>();
        place40.put("PlaceCode", "101230607");
        place40.put("PlaceName", "诏安");
        zhangzhouArea.add(place40);
        Map<String, Object> place41 = new HashMap<String, Object>();
        place41.put("PlaceCode", "101230608");
        place41.put("PlaceName", "东山");
        zhangzhouArea.add(place41);
        Map<String, Object> place42 = new HashMap<String, Object>();
        place42.put("PlaceCode", "101230609");
        place42.put("PlaceName", "云霄");
        zhangzhouArea.add(place42);
        Map<String, Object> place43 = new HashMap<String, Object>();
        place43.put("PlaceCode", "101230610");
        place43.put("PlaceName", "华安");
        zhangzhouArea.add(place43);
        // Added seventh, position 6.
        mPlaces.add(zhangzhouArea);

        // Group 7 has seven entries, codes 101230701 through 101230707.
        List<Map<String, Object>> longyanArea = new ArrayList<Map<String, Object>>();
        Map<String, Object> place44 = new HashMap<String, Object>();
        place44.put("PlaceCode", "101230701");
        place44.put("PlaceName", "龙岩");
        longyanArea.add(place44);
        Map<String, Object> place45 = new HashMap<String, Object>();
        place45.put("PlaceCode", "101230702");
        place45.put("PlaceName", "长汀");
        longyanArea.add(place45);
        Map<String, Object> place46 = new HashMap<String, Object>();
        place46.put("PlaceCode", "101230703");
        place46.put("PlaceName", "连城");
        longyanArea.add(place46);
        Map<String, Object> place47 = new HashMap<String, Object>();
        place47.put("PlaceCode", "101230704");
        place47.put("PlaceName", "武平");
        longyanArea.add(place47);
        Map<String, Object> place48 = new HashMap<String, Object>();
        place48.put("PlaceCode", "101230705");
        place48.put("PlaceName", "上杭");
        longyanArea.add(place48);
        Map<String, Object> place49 = new HashMap<String, Object>();
        place49.put("PlaceCode", "101230706");
        place49.put("PlaceName", "永定");
        longyanArea.add(place49);
        Map<String, Object> place50 = new HashMap<String, Object>();
        place50.put("PlaceCode", "101230707");
        place50.put("PlaceName", "漳平");
        longyanArea.add(place50);
        // Added eighth, position 7.
        mPlaces.add(longyanArea);

        // Group 8 has eleven entries, codes 101230801 through 101230811, the largest group in the
        // list; position 10 is 101230811.
        List<Map<String, Object>> sanmingArea = new ArrayList<Map<String, Object>>();
        Map<String, Object> place51 = new HashMap<String, Object>();
        place51.put("PlaceCode", "101230801");
        place51.put("PlaceName", "三明");
        sanmingArea.add(place51);
        Map<String, Object> place52 = new HashMap<String, Object>();
        place52.put("PlaceCode", "101230802");
        place52.put("PlaceName", "宁化");
        sanmingArea.add(place52);
        Map<String, Object> place53 = new HashMap<String, Object>();
        place53.put("PlaceCode", "101230803");
        place53.put("PlaceName", "清流");
        sanmingArea.add(place53);
        Map<String, Object> place54 = new HashMap<String, Object>();
        place54.put("PlaceCode", "101230804");
        place54.put("PlaceName", "泰宁");
        sanmingArea.add(place54);
        Map<String, Object> place55 = new HashMap<String, Object>();
        place55.put("PlaceCode", "101230805");
        place55.put("PlaceName", "将乐");
        sanmingArea.add(place55);
        Map<String, Object> place56 = new HashMap<String, Object>();
        place56.put("PlaceCode", "101230806");
        place56.put("PlaceName", "建宁");
        sanmingArea.add(place56);
        Map<String, Object> place57 = new HashMap<String, Object>();
        place57.put("PlaceCode", "101230807");
        place57.put("PlaceName", "明溪");
        sanmingArea.add(place57);
        Map<String, Object> place58 = new HashMap<String, Object>();
        place58.put("PlaceCode", "101230808");
        place58.put("PlaceName", "沙县");
        sanmingArea.add(place58);
        Map<String, Object> place59 = new HashMap<String, Object>();
        place59.put("PlaceCode", "101230809");
        place59.put("PlaceName", "尤溪");
        sanmingArea.add(place59);
        Map<String, Object> place60 = new HashMap<String, Object>();
        place60.put("PlaceCode", "101230810");
        place60.put("PlaceName", "永安");
        sanmingArea.add(place60);
        Map<String, Object> place61 = new HashMap<String, Object>();
        place61.put("PlaceCode", "101230811");
        place61.put("PlaceName", "大田");
        sanmingArea.add(place61);
        // Added ninth, position 8.
        mPlaces.add(sanmingArea);

        // Group 9 has ten entries, codes 101230901 through 101230910.
        List<Map<String, Object>> nanpingArea = new ArrayList<Map<String, Object>>();
        Map<String, Object> place62 = new HashMap<String, Object>();
        place62.put("PlaceCode", "101230901");
        place62.put("PlaceName", "南平");
        nanpingArea.add(place62);
        Map<String, Object> place63 = new HashMap<String, Object>();
        place63.put("PlaceCode", "101230902");
        place63.put("PlaceName", "顺昌");
        nanpingArea.add(place63);
        Map<String, Object> place64 = new HashMap<String, Object>();
        place64.put("PlaceCode", "101230903");
        place64.put("PlaceName", "光泽");
        nanpingArea.add(place64);
        Map<String, Object> place65 = new HashMap<String, Object>();
        place65.put("PlaceCode", "101230904");
        place65.put("PlaceName", "邵武");
        nanpingArea.add(place65);
        Map<String, Object> place66 = new HashMap<String, Object>();
        place66.put("PlaceCode", "101230905");
        place66.put("PlaceName", "武夷山");
        nanpingArea.add(place66);
        Map<String, Object> place67 = new HashMap<String, Object>();
        place67.put("PlaceCode", "101230906");
        place67.put("PlaceName", "浦城");
        nanpingArea.add(place67);
        Map<String, Object> place68 = new HashMap<String, Object>();
        place68.put("PlaceCode", "101230907");
        place68.put("PlaceName", "建阳");
        nanpingArea.add(place68);
        Map<String, Object> place69 = new HashMap<String, Object>();
        place69.put("PlaceCode", "101230908");
        place69.put("PlaceName", "松溪");
        nanpingArea.add(place69);
        Map<String, Object> place70 = new HashMap<String, Object>();
        place70.put("PlaceCode", "101230909");
        place70.put("PlaceName", "政和");
        nanpingArea.add(place70);
        Map<String, Object> place71 = new HashMap<String, Object>();
        place71.put("PlaceCode", "101230910");
        place71.put("PlaceName", "建瓯");
        nanpingArea.add(place71);
        // Last group at position 9, bringing the totals to ten groups and 1+10+2+9+3+9+10+7+11+10
        // = 72 entries.
        mPlaces.add(nanpingArea);
    }
}
