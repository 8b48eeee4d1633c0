package telbetec.cloudvault.Fragments;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

import telbetec.cloudvault.POJO.UploadDocumentDetails;

public class DocumentFragment extends Fragment {
    public static ArrayList<UploadDocumentDetails> uploadArray = new ArrayList<UploadDocumentDetails>();
}
