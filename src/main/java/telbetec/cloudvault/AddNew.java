package telbetec.cloudvault;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import telbetec.cloudvault.Fragments.DocumentFragment;
import telbetec.cloudvault.Fragments.ImageFragment;
import telbetec.cloudvault.Fragments.MusicFragment;
import telbetec.cloudvault.Fragments.TextFragment;
import telbetec.cloudvault.Fragments.VideosFragment;

/**
 * A new item: tabs for its text and its image, audio, video and document files. Next needs a
 * title and opens Reminder, which creates the item and uploads the queued files.
 */
public class AddNew extends AppCompatActivity {

    ViewPager viewPager;
    TabLayout tabLayout;
    TextFragment textFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Add New");
        }

        // The upload lists are static: a new item starts with none of a left one's files.
        if (savedInstanceState == null) {
            ImageFragment.uploadArray.clear();
            MusicFragment.uploadArray.clear();
            VideosFragment.uploadArray.clear();
            DocumentFragment.uploadArray.clear();
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new TextFragment(), "Text");
        adapter.addFragment(new ImageFragment(), "Images");
        adapter.addFragment(new MusicFragment(), "Audio");
        adapter.addFragment(new VideosFragment(), "Videos");
        adapter.addFragment(new DocumentFragment(), "Documents");
        // All five tabs stay alive, so the text and the picked files are kept while switching.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Also reached for a fragment the manager restores, which the adapter never creates.
        if (fragment instanceof TextFragment) {
            textFragment = (TextFragment) fragment;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_new, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_next) {
            if (textFragment.saveText()) {
                // Reminder's back discards the whole item, so this screen does not stay behind it.
                startActivity(new Intent(AddNew.this, Reminder.class));
                finish();
            } else {
                viewPager.setCurrentItem(0);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
