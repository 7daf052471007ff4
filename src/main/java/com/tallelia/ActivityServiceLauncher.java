/*
 * Operations the hosting activity offers to its fragments: moving between screens named by
 * FragmentID, setting the action bar and browsing device, file actions, and finding file managers
 * by name. DeviceStatsFragment gets this interface by casting its activity in onAttach, and closes
 * itself with unLaunchLastFragment.
 */
package com.tallelia;

import java.util.List;

public interface ActivityServiceLauncher {
	
	public static final String FM_LOCAL = "filemanagerLocal"; 
	public static final String FM_DROPBOX = "filemanagerDropbox"; 
	
    public enum FragmentID {
    	LandingPageID,
    	LandingPageCloudID,
    	FileManagerID,
    	ParkingID,
    	DeviceStatsID,
    	SettingsID
    }
    public void loadPath(int preScreenIndex, List<String> pathList, FileManager fileManager);
    public void launchFragment(FragmentID fragmentId);
    public void unLaunchLastFragment();
    public void refreshFileFragment();
    public void setBrowsingDevice(BrowsingDevice device);
    public void setActionBarState(ActionBarState actionBarState);
    public void deleteFiles(ParkingContainer parkingToDelete);
    public void launchDeviceStats(BrowsingDevice device);
    public void renameFile(FileItem fileItem);
    public void unzipFile(FileItem fileItem);
    /**
     * getSpecificFileManager and getNameSpecificFileManager map a name to a FileManager and back
     * again.
     */
    public FileManager getSpecificFileManager(String fileManagerName);
    public String getNameSpecificFileManager(FileManager fileManager);
    public boolean isNetworkAvailable(boolean warnIfNoConnection);
}
