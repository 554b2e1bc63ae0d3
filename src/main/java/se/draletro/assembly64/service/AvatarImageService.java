/*
 * Loads JavaFX avatar images and keeps them in a map keyed by avatar name, so the id is used only
 * on a cache miss. A miss first tries the file with that name in the local avatar folder, then
 * falls back to getImageAsFile. That method asks UserService for the user's current image name and
 * returns an anonymous file when there is none, otherwise the local copy when present, otherwise a
 * downloaded and stored copy. clearAvatar evicts a name so the next call reloads it.
 */
package se.draletro.assembly64.service;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import javafx.scene.image.Image;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class AvatarImageService {

    private static AvatarImageService instance=new AvatarImageService();

    private HashMap<String,Image> avatars=new HashMap();

    public static AvatarImageService getInstance(){
        return instance;
    }

    private AvatarImageService(){

    }

    public Image getAvatarImage(Long id, String avatarName){
        if (avatars.containsKey(avatarName)){
            return avatars.get(avatarName);
        }
        Image image=getAvatarImageInternal(id, avatarName);
        avatars.put(avatarName, image);
        return image;
    }

    private Image getAvatarImageInternal(Long id, String currImageName){
        try{
            PathService pathService=PathService.getInstance();
            // getName keeps only the last path element, so "x/y/a.png" becomes "a.png" and the
            // file is looked up directly in the avatar folder.
            File localAvatar=new File(pathService.getAvatarFolderAsString() + FilenameUtils.getName(currImageName));
            if (localAvatar.exists()){
                try (InputStream in=FileUtils.openInputStream(localAvatar)){
                    return new Image(in);
                }
            }
            try (InputStream in=FileUtils.openInputStream(getImageAsFile(id))){
                return new Image(in);
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    public File getImageAsFile(Long id){
        UserService userService=UserService.getInstance();
        PathService pathService=PathService.getInstance();
        String currImgName=userService.getAvatarImageName(id);
        if (currImgName==null){
            return userService.createAnonFile(id).getRight();
        }
        String filename=pathService.getAvatarFolderAsString() + FilenameUtils.getName(currImgName);
        File localAvatar=new File(filename);
        if (localAvatar.exists()){
            return localAvatar;
        }
        return userService.getAndStoreAvatar(id, filename).getRight();
    }

    public void clearAvatar(String avatarname){
        avatars.remove(avatarname);
    }
}
