/*
 * Bean for a settings record read from JSON, skipping unknown properties; the Boolean wrappers let
 * flags stay null when the JSON leaves them out.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Settings {

  /**
   * Each field starts null and is stored as given; no setter validates or normalises its value.
   */
  private Boolean anonymous;
  private String  name;
  private String  country;
  private Boolean broadcastLogin;

  public Boolean getBroadcastLogin() {
    return broadcastLogin;
  }

  public void setBroadcastLogin(Boolean broadcastLogin) {
    this.broadcastLogin = broadcastLogin;
  }

  public Boolean getAnonymous() {
    return anonymous;
  }

  public String getCountry() {
    return country;
  }

  public String getName() {
    return name;
  }

  public void setAnonymous(Boolean anonymous) {
    this.anonymous = anonymous;
  }

  public void setCountry(String country) {
    this.country = country;
  }


  public void setName(String name) {
    this.name = name;
  }

  
  
}
