/*
 * Background task that asks the project service to open the first given project; completion does
 * nothing further.
 */
package com.beltato.moooplus;

import android.os.AsyncTask;

import app.project.ProjectInfo;
import app.project.ProjectService;

class OpenProjectTask extends AsyncTask<ProjectInfo, Void, Void> {
    @Override
    protected Void doInBackground(ProjectInfo... items) {
        ProjectService.getInstance().openProject(items[0]);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {}
}
