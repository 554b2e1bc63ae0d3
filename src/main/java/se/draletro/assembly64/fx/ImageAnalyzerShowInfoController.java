/*
 * Compares a disk image or raw byte array against preservation checksum matches. init stores the
 * payload and the ChecksumResponse and hides all three match rows. When there are entries, it
 * scores each one by how many of eight comma-separated checksum slices equal the reference, sorts
 * them best first, fills up to three rows, and colours eight sector icons against the top entry.
 * With no entries, every icon gets a placeholder image and an unpreserved message is shown. The
 * open and byteView handlers read the fields that init sets, so they are only usable after init.
 */
package se.draletro.assembly64.fx;

import droid64.d64.DiskImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.ContentEntry;
import se.draletro.assembly64.model.ContentEntryContainer;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.preserve.ChecksumResponse;
import se.draletro.assembly64.model.preserve.ChecksumResponseEntry;
import se.draletro.assembly64.service.CategoryMappingService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.util.GuiUtils2;
import se.draletro.assembly64.util.PreserveCheck;

public class ImageAnalyzerShowInfoController extends BaseGuiController {
	@FXML
	private Label match1Label;
	@FXML
	private Label match2Label;
	@FXML
	private Label match3Label;
	@FXML
	private Label match1Filename;
	@FXML
	private Label match2Filename;
	@FXML
	private Label match3Filename;
	@FXML
	private Label match1CategoryLabel;
	@FXML
	private Label match2CategoryLabel;
	@FXML
	private Label match3CategoryLabel;
	@FXML
	private Label match1Open;
	@FXML
	private Label match2Open;
	@FXML
	private Label match3Open;
	
	@FXML
	private Label slicesField;
	@FXML
	private ImageView sector0;
	@FXML
	private ImageView sector1;
	@FXML
	private ImageView sector2;
	@FXML
	private ImageView sector3;
	@FXML
	private ImageView sector4;
	@FXML
	private ImageView sector5;
	@FXML
	private ImageView sector6;
	@FXML
	private ImageView sector7;

	/**
	 * init sets exactly one of diskImage or rawBytes, depending on the payload type, and showBytes
	 * checks diskImage for null to pick between them.
	 */
	private DiskImage diskImage;
	private byte[] rawBytes;
	private ChecksumResponse checksumResponse;
	/**
	 * This is the highest-scoring entry after sorting; it stays null when the response has no
	 * entries.
	 */
	private ChecksumResponseEntry bestMatch;
	
	/**
	 * Equality is symmetric, so the order of the two checksum arguments does not matter. A
	 * matching slice gets the green dot and any other gets the red one. The fit height of 30 keeps
	 * every icon the same size.
	 */
	private static void setSectorStatus(String originalChecksum, String bestMatchChecksum, ImageView targetImage) {
		if(originalChecksum.equals(bestMatchChecksum)) {
			targetImage.setImage(ImageResolveService.getInstance().getImage("elaine-greendot.png"));
		}else {
			targetImage.setImage(ImageResolveService.getInstance().getImage("elaine-reddot.png"));
		}
		targetImage.setFitHeight(30);
	}

	/**
	 * Scores every entry by comparing slice i of its checksum with slice i of the reference for i
	 * from 0 to 7. For example, reference "a,b,c,d,e,f,g,h" against "a,b,x,d,e,f,g,h" scores 7.
	 * Both strings need at least eight comma-separated slices, or indexing throws
	 * ArrayIndexOutOfBoundsException. The score is stored on the entry with setMatches so the sort
	 * can use it.
	 */
	private static void sortChecksumResults(ChecksumResponse entry) {
		String[] referenceChecksum = entry.getChecksum().split(",");
		for(ChecksumResponseEntry e : entry.getEntries()) {
			String[] entryChksums = e.getChecksum().split(",");
			int matchingChecksumCount = 0;
			for(int i=0;i<8;i++) {
				if(entryChksums[i].equals(referenceChecksum[i])) {
					matchingChecksumCount++;
				}
			}
			e.setMatches(matchingChecksumCount);
		}
		
		// The sort is ascending and stable, so reversing gives highest scores first. Entries with
		// equal scores end up in the reverse of their original order.
		Collections.sort(entry.getEntries(), Comparator.comparing(ChecksumResponseEntry::getMatches));
		Collections.reverse(entry.getEntries());
	}
	
	//Incoming payload comes as either a DiskImage or an array of raw bytes
	public void init(Object payload, ChecksumResponse checksumResponse) {
		// Stored before anything else, because toggleResponseFields, open and showBytes all read
		// this field.
		this.checksumResponse = checksumResponse;
		
		if(payload instanceof DiskImage) {
			diskImage = (DiskImage) payload;
		}else {
			rawBytes = (byte[]) payload;
		}
		
		// Every row is hidden first, and toggleResponseFields later reveals only the rows that
		// have an entry.
		match1Filename.setVisible(false);match1Label.setVisible(false);match1Open.setVisible(false);
		match2Filename.setVisible(false);match2Label.setVisible(false);match2Open.setVisible(false);
		match3Filename.setVisible(false);match3Label.setVisible(false);match3Open.setVisible(false);
		match1CategoryLabel.setVisible(false);match2CategoryLabel.setVisible(false);match3CategoryLabel.setVisible(false);



		if(checksumResponse.getEntries().size()>0) {
			// Sorting must come before bestMatch is read so that index 0 is the highest score.
			sortChecksumResults(checksumResponse);
			bestMatch = checksumResponse.getEntries().get(0);
			toggleResponseFields();
			// Sector i is green only when slice i of the best match equals slice i of the
			// reference.
			String[] bestMatchChecksums = bestMatch.getChecksum().split(",");
			String[] splittedOrigialChecksums = checksumResponse.getChecksum().split(",");
			setSectorStatus(bestMatchChecksums[0], splittedOrigialChecksums[0], sector0);
			setSectorStatus(bestMatchChecksums[1], splittedOrigialChecksums[1], sector1);
			setSectorStatus(bestMatchChecksums[2], splittedOrigialChecksums[2], sector2);
			setSectorStatus(bestMatchChecksums[3], splittedOrigialChecksums[3], sector3);
			setSectorStatus(bestMatchChecksums[4], splittedOrigialChecksums[4], sector4);
			setSectorStatus(bestMatchChecksums[5], splittedOrigialChecksums[5], sector5);
			setSectorStatus(bestMatchChecksums[6], splittedOrigialChecksums[6], sector6);
			setSectorStatus(bestMatchChecksums[7], splittedOrigialChecksums[7], sector7);
		}else {
			// No entries means there is nothing to compare, so every sector gets the same
			// placeholder image and bestMatch stays null.
			sector0.setImage(ImageResolveService.getInstance().getImage("elaine-commodore.gif"));
			sector1.setImage(ImageResolveService.getInstance().getImage("elaine-commodore.gif"));
			sector2.setImage(ImageResolveService.getInstance().getImage("elaine-commodore.gif"));
			sector3.setImage(ImageResolveService.getInstance().getImage("elaine-commodore.gif"));
			sector4.setImage(ImageResolveService.getInstance().getImage("elaine-commodore.gif"));
			sector5.setImage(ImageResolveService.getInstance().getImage("elaine-commodore.gif"));
			sector6.setImage(ImageResolveService.getInstance().getImage("elaine-commodore.gif"));
			sector7.setImage(ImageResolveService.getInstance().getImage("elaine-commodore.gif"));
			slicesField.setText("THIS IMAGE IS UNPRESERVED!!!!");
		}
}
	
	/**
	 * Rows one to three show sorted entries 0 to 2. With two entries, for example, the third row
	 * stays hidden.
	 */
	private void toggleResponseFields() {
		if(checksumResponse.getEntries().size()>0) {
			toggleResponseField(match1Label,match1Filename,match1Open,match1CategoryLabel,checksumResponse.getEntries().get(0));
		}
		if(checksumResponse.getEntries().size()>1) {
			toggleResponseField(match2Label,match2Filename,match2Open,match2CategoryLabel,checksumResponse.getEntries().get(1));
		}
		if(checksumResponse.getEntries().size()>2) {
			toggleResponseField(match3Label,match3Filename,match3Open,match3CategoryLabel,checksumResponse.getEntries().get(2));
		}		
	}
	
	/**
	 * The arguments are, in order, the match label, filename, open label and category label. A
	 * category of -1 leaves the category label visible but with its text unchanged.
	 */
	private void toggleResponseField(Label field1, Label field2, Label field3, Label field4, ChecksumResponseEntry entry) {
		field1.setVisible(true);field2.setVisible(true);field3.setVisible(true);field4.setVisible(true);
		field2.setText(entry.getName());
		if(entry.getItemCategory().intValue()!=-1) {
			field4.setText(CategoryMappingService.getInstance().getCategoryMappingByKey(entry.getItemCategory()).getDescription());
		}
	}
	
	/**
	 * The id is a zero-based index into the sorted entries. The method builds a SearchResultItem
	 * from the entry plus fetched item info, and a container holding one ContentEntry for the
	 * target file path, so the existing files dialog can show them. Entries with category -1 get
	 * an error dialog instead. Any exception, including an out-of-range index, is rethrown wrapped
	 * in a RuntimeException.
	 */
	private void open(int id) {
		try {
			ChecksumResponseEntry currentMatch = checksumResponse.getEntries().get(id);
			if(currentMatch.getItemCategory().intValue()!=-1) {
				File targetFile = ImageAnalyzerBytecompareController.getFile(currentMatch);
				SearchResultItem itemInfo = SearchService.getInstance().getItemInfo(currentMatch.getItemId(), currentMatch.getItemCategory());
				//Build a search result item so the search result view files dialog can be reused
				SearchResultItem searchResult = new SearchResultItem();
				searchResult.setCategory(currentMatch.getItemCategory());
				searchResult.setItemId(currentMatch.getItemId());
				searchResult.setName(currentMatch.getName());
				searchResult.setGroup(itemInfo.getGroup());
				searchResult.setYear(itemInfo.getYear());
				searchResult.setHandle(itemInfo.getHandle());
				searchResult.setRating(itemInfo.getRating());
				searchResult.setEvent(itemInfo.getEvent());
				searchResult.setCountry(itemInfo.getCountry());
				List<ContentEntry> contentEntryList = new ArrayList<>();
				ContentEntry e = new ContentEntry(targetFile.getPath());
				contentEntryList.add(e);
				ContentEntryContainer searchItems = new ContentEntryContainer(contentEntryList);				
				// The params are the result item, the single-file container and false, in that
				// order.
				GuiUtils2.showDialog(DialogProperties.newBuilder("search-view-files.fxml")
						.title("Files and info for").params(searchResult,searchItems,false).build());
				
			}else {
				GenericMessageDialogController.withErrorProps("Err", "This is a manually added checksum entry").autocloseAfter(2).show();
			}
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * open1, open2 and open3 map the three match rows to sorted indices 0, 1 and 2.
	 */
	public void open1() {
		open(0);
	}
	public void open2() {
		open(1);
	}
	public void open3() {
		open(2);
	}
	
	//Selected sector is a 0-index
	private void showBytes(int sector) {
		// Extracts one of the eight sectors with PreserveCheck and opens the byte-compare dialog
		// with those bytes, bestMatch and the sector index. For a DiskImage, the bytes come from
		// the file whose key is in the checksum response; otherwise the whole raw array is used.
		// bestMatch is null when there were no entries.
		try{
			if(diskImage!=null) {
				byte[] bytesForSector = PreserveCheck.getBytesForSector(diskImage.getFileData(checksumResponse.getKey()), sector);
				GuiUtils2.showDialog(DialogProperties.newBuilder("imageanalyzer-bytecompare-view.fxml")
						.title("Byteview").params(bytesForSector,bestMatch,sector).build());				
			}else {
				byte[] bytesForSector = PreserveCheck.getBytesForSector(rawBytes, sector);
				GuiUtils2.showDialog(DialogProperties.newBuilder("imageanalyzer-bytecompare-view.fxml")
						.title("Byteview").params(bytesForSector,bestMatch,sector).build());								
			}
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * byteView0 to byteView7 map each sector icon to sector indices 0 to 7.
	 */
	public void byteView0() {
		showBytes(0);
	}
	public void byteView1() {
		showBytes(1);
	}
	public void byteView2() {
		showBytes(2);
	}
	public void byteView3() {
		showBytes(3);
	}
	public void byteView4() {
		showBytes(4);
	}
	public void byteView5() {
		showBytes(5);
	}
	public void byteView6() {
		showBytes(6);
	}
	public void byteView7() {
		showBytes(7);
	}

}
