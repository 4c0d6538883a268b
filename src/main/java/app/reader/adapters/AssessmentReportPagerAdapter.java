/*
 * Serves one AssessmentReportFragment page per report, titled by that report's title. getItem
 * builds a fresh fragment and passes the report, the shared assessment id and title, and a message
 * flag through its argument bundle.
 */
package app.reader.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.fragments.AssessmentReportFragment;

import java.util.ArrayList;

public class AssessmentReportPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<AssessmentReportEntity> reports;
    private final String assessmentId;
    private final String assessmentTitle;

    /**
     * Argument keys for each page's bundle; anything reading those arguments has to use the same
     * strings.
     */
    private static final String REPORT_ENTITY = "REPORT_ENTITY";
    private static final String ASSESSMENT_ID = "ASSESSMENT_ID";
    private static final String ASSESSMENT_TITLE = "ASSESSMENT_TITLE";
    private static final String SHOW_MESSAGE_FLAG = "SHOW_MESSAGE_FLAG";

    public AssessmentReportPagerAdapter(FragmentManager fm, ArrayList<AssessmentReportEntity> reports, String assessmentId, String assessmentTitle) {
        super(fm);
        this.reports = reports;
        this.assessmentId = assessmentId;
        this.assessmentTitle = assessmentTitle;
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new AssessmentReportFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(REPORT_ENTITY, reports.get(position));
        bundle.putString(ASSESSMENT_ID, assessmentId);
        bundle.putString(ASSESSMENT_TITLE, assessmentTitle);
        // True only when there are zero or one reports; with three reports every page gets false.
        bundle.putBoolean(SHOW_MESSAGE_FLAG, reports.size() <= 1);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return reports.get(position).getReportTitle();
    }

}
