package telbetec.cloudvault.Fragments;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

import telbetec.cloudvault.POJO.UploadImageDetails;

public class ImageFragment extends Fragment {
    public static ArrayList<UploadImageDetails> uploadArray = new ArrayList<UploadImageDetails>();
}
