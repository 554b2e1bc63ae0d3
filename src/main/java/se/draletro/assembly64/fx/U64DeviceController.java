/*
 * Backs the dialog that adds a device or edits one. When a device is given, its IP and name are
 * filled in, and the IP cannot be edited. Save or delete set a flag and close the dialog, and the
 * caller reads those flags and the entered values afterwards.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.u64.U64Device;

public class U64DeviceController extends BaseGuiController {
    private U64Device device;
    /**
     * Set only by a save that passed validation, and read by the caller after the dialog closes.
     */
    private boolean updDevice;
    /**
     * Set only by deleteDevice.
     */
    private boolean delDevice;

    @FXML
    private TextField ipAddress;
    @FXML
    private Button deleteDevice;
    @FXML
    private TextField name;
    
    /**
     * Edit mode: the given device fills the fields in initialize.
     */
    public U64DeviceController(Stage stage, U64Device device) {
        super(stage);
        this.device = device;
    }
    
    /**
     * Add mode: no device, so the delete button is hidden.
     */
    public U64DeviceController(Stage stage) {
        super(stage);
    }
    
	@FXML
    public void initialize() {
    	if (device != null) {
    		ipAddress.setText(device.getIpAddress());
    		ipAddress.setDisable(true);
    		name.setText(device.getName());
    	} else {
            deleteDevice.setVisible(false);    		
    	}
    }
    
	@FXML 
    public void deleteDevice() {
		delDevice = true;
		close();
    }
	
	@FXML 
    public void save() {
		// very crude validation :)
		if (StringUtils.isNotEmpty(ipAddress.getText()) && StringUtils.isNotEmpty(name.getText())) {
			updDevice = true;
			close();
		}
    }	
	
	public boolean isUpdateDevice() {
		return updDevice;
	}
	
	public boolean isDeleteDevice() {
		return delDevice;
	}
	
	public U64Device getDevice() {
		// Builds a new device from the fields, always marked as manually added, rather than
		// returning the device passed in.
		return U64Device.newBuilder().ipAddress(ipAddress.getText()).name(name.getText()).manuallyAdded(true).build();
	}
}
