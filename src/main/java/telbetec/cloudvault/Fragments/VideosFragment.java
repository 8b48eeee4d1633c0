package telbetec.cloudvault.Fragments;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

import telbetec.cloudvault.POJO.UploadVideoDetails;

public class VideosFragment extends Fragment {
    public static ArrayList<UploadVideoDetails> uploadArray = new ArrayList<UploadVideoDetails>();
}
