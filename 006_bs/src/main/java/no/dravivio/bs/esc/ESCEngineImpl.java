/*
 * Drives the "ESC" workflow by setting each wizard activity's state from model attributes: task
 * selection, UNI creation, UNI L2CP settings, and the ES basic, UNI, bandwidth profile and
 * transport pages. The validate method is called per activity, reads values through get and
 * getAttribute, and sets the activity to OK, ENABLED or ERROR. On failure it often also disables
 * later activities such as SUMMARY. Three instance flags hold some pages back from validation
 * until each has once been the current activity; this class sets them but never clears them. The
 * get method adds a special case before a model exists, and getModificationSummary picks a summary
 * text from the selected task.
 */
package no.dravivio.bs.esc;

import java.util.ArrayList;
import java.util.Map;

import no.dravivio.bs.esc.v1.ESCModelV1;
import no.dravivio.bs.esc.v2.ESCModelV2;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.oldimpl.WFEngineImpl;

public class ESCEngineImpl extends WFEngineImpl implements ESCEngine{

  public String getProcessDefinitionName() {
    return "ESC";
  }

  /**
   * Both model classes are returned, the newer version first.
   */
  public Class[] getSupportedModels(){
    Class[] cls = { ESCModelV2.class, ESCModelV1.class };
    return cls;
  }

  /**
   * Returns the requested model item. Before a model exists, "SelectedTask"
   * yields the task selection enum.
   * @param id the id of the requested model item
   * @return An Object containing the requested data.
   * @throws SystemException if something goes wrong
   */
  public Object get(String id) throws SystemException {
    Object val = null;
    // Only while no model exists is "SelectedTask" answered from the static task selection enum;
    // any other id, or any id once a model is present, is resolved by the superclass.
    if (getModel() == null && id.equals("SelectedTask")) {
      val = ESCModel.getTaskSelectionEnum();
    } else {
      val = super.get(id);
    }
    return val;
  }

  protected String activityStateAfterCommit() {
    return "DISABLED";
  }

  public String getModificationSummary() {
    // This needs a model whose "SelectedTask" attribute holds an AxxEnum; the enum's numeric value
    // then picks the summary below.
    AxxEnum taskEnum = (AxxEnum)getModel().getAttribute("SelectedTask").getValue();
    String taskName = taskEnum.getLabel();
    if (log.isDebugEnabled()){
      log.debug("Task: "+taskName);
    }
    
    ESCModel model = (ESCModel)getModel();
    // Value 2 gives the ES summary and value 1 the UNI summary; any other value, for example 0,
    // uses the superclass summary.
    if(taskEnum.value()==2){
        return model.generateESSummary();
    }else if(taskEnum.value()==1){ //Generate the Summary for Create UNI Task    
        return model.generateUNISummary();
    }else{
        return super.getModificationSummary();
    }
  }
  /**
   * Each flag turns true the first time validate runs while its page is the current activity.
   * uni_l2cp_visited is shared by both L2CP pages, and bwp_page_visited by both BWP pages. Until a
   * flag is set, those pages keep whatever state they had.
   */
  boolean bwp_page_visited= false;
  boolean uni_l2cp_visited= false;
  boolean transport_page_visited= false;
  @Override
  public void validate(Activity act) {
    // While a commit is running, no state is changed.
    if (isCommitInProgress()) {
      return;
    }
    String actId = act.getId();
    if(actId.equals("TASK_SELECTION")){
      // When the model already carries an NE moid, task selection counts as done. This check is
      // separate from the chain below, so TASK_SELECTION also reaches super.validate at the end.
      if (getModel().getNeMoid() != null) {//no task selection
        act.setState("OK");
      } else {
        act.setState("ENABLED");
      }
    }

    if (actId.equals("CREATE_UNI")) {
      String uniname = (String) get("UniName");
      boolean nameOK = uniname != null && uniname.length() > 0;
      boolean nameUnique = true;
      if (nameOK) {
        nameUnique = ((ESCModel)getModel()).checkUniqueUNIIdentifier(uniname);
      }
      AxxAttributeListEnum uniport =
          (AxxAttributeListEnum)get("UniPort");
      // A port value of "0000" is treated as no port selected.
      boolean portSelectionOK = uniport != null && !"0000".equals(uniport.getValue());
      Boolean uni_port_ok =(Boolean)get("UniPortOK");
      boolean portSettingsOK =(uni_port_ok == null) ? false : uni_port_ok.booleanValue();
      if(portSettingsOK){
    	  AxxEnum uni_layer =(AxxEnum)get("UniLayer");
    	  
    	  if(uni_layer == null){
    		  portSettingsOK = false;
    	  }else{
    		  // Only layer values 1, 2, 4 and 5 are accepted; for example, 3 fails the port
    		  // settings.
    		  switch(uni_layer.value()){
    		  case 1: case 2: case 4: case 5:
    			  portSettingsOK = true;
    			  break;
    		  default:
    			  portSettingsOK = false;
    		  }
    	  }
      }
      if(portSettingsOK){
    	  Integer untagged_vlan = (Integer) get("UniUntaggedVlan");
    	  // The untagged VLAN must lie in 1..4094 inclusive, so 0 or 4095 fail, and so does a
    	  // missing value.
    	  if(untagged_vlan == null || untagged_vlan.intValue() < 1 || untagged_vlan.intValue() > 4094){
    		  portSettingsOK = false;    		  
    	  }
      }
      
      // A duplicate name gives ERROR even when every other field is valid. An incomplete page
      // gives ENABLED and disables both L2CP pages, so the user can't move on to them.
      if (!nameUnique) {
        act.setState("ERROR");
      } else if (nameOK && portSelectionOK && portSettingsOK) {
        act.setState("OK");
      } else {
        act.setState("ENABLED");
        getActivity("CREATE_UNI_L2CP").setState("DISABLED");
        getActivity("CREATE_UNI_L2CP_SINGLE").setState("DISABLED");
      }
    }else if (actId.equals("CREATE_UNI1")) {
        String uniname = (String) get("UniName");
        boolean nameOK = uniname != null && uniname.length() > 0;
        boolean nameUnique = true;
        if (nameOK) {
          nameUnique = ((ESCModel)getModel()).checkUniqueUNIIdentifier(uniname);
        }
        AxxAttributeListEnum uniport =
            (AxxAttributeListEnum)get("UniPort");
        boolean portSelectionOK = uniport != null && !"0000".equals(uniport.getValue());
        Boolean uni_port_ok =(Boolean)get("UniPortOK");
        boolean portSettingsOK =(uni_port_ok == null) ? false : uni_port_ok.booleanValue();
        if(portSettingsOK){
      	  Integer untagged_vlan = (Integer) get("UniUntaggedVlan");
      	  if(untagged_vlan == null || untagged_vlan.intValue() < 1 || untagged_vlan.intValue() > 4094){
      		  portSettingsOK = false;    		  
      	  }
        }
        
        if (!nameUnique) {
          act.setState("ERROR");
        } else if (nameOK && portSelectionOK && portSettingsOK) {
          act.setState("OK");
        } else {
          act.setState("ENABLED");
          getActivity("CREATE_UNI_L2CP1").setState("DISABLED");
        }
    }
     else if (actId.equals("CREATE_UNI_L2CP")) {
       // The flag latches: once either L2CP page has been current, both L2CP activities are
       // validated from then on.
       if(!uni_l2cp_visited){
         String current_act = getCurrentActivity();
         uni_l2cp_visited = "CREATE_UNI_L2CP".equals(current_act);
       }

       if(uni_l2cp_visited){
           // The cast assumes the "UNI_L2CP_Settings" attribute exists and has this type; its own
           // validate decides OK or ERROR.
           UNIL2CPSettings uni_l2cp =(UNIL2CPSettings)this.getAttribute("UNI_L2CP_Settings");
           boolean ok = uni_l2cp.validate();
           if(ok){
             act.setState("OK");
           }else{
             act.setState("ERROR");
             //disable commit
             getActivity("SUMMARY").setState("DISABLED");
           }
       }
    }else if (actId.equals("CREATE_UNI_L2CP1")) {
        if(!uni_l2cp_visited){
          String current_act = getCurrentActivity();
          uni_l2cp_visited = "CREATE_UNI_L2CP1".equals(current_act);
        }

        if(uni_l2cp_visited){
            UNIL2CPSettings uni_l2cp =(UNIL2CPSettings)this.getAttribute("UNI_L2CP_Settings");
            boolean ok = uni_l2cp.validate();
            if(ok){
              act.setState("OK");
            }else{
              act.setState("ERROR");
              //disable commit
              getActivity("SUMMARY").setState("DISABLED");
            }
        }
     }else if (actId.equals("CREATE_ES_BASIC")) {
      // The uniqueness result feeds both flags. An empty name gives ENABLED, and a non-empty but
      // duplicate name gives ERROR; both disable the two ES UNI pages.
      boolean nameOK = false;
      boolean nameUnique = true;
      String es_name = (String)get("EsName");
      if(es_name != null && es_name.length() > 0 ) {
    	  nameOK = ((ESCModel)getModel()).checkUniqueEVCIdentifier(es_name);
    	  nameUnique = nameOK;
      }
      if(nameOK){
        act.setState("OK");

      }else if (!nameUnique) {
        act.setState("ERROR");
        //disable commit
        
        getActivity("CREATE_ES_UNI1").setState("DISABLED");
        getActivity("CREATE_ES_UNI2").setState("DISABLED");
      } else {
        act.setState("ENABLED");
        //disable commit
        getActivity("CREATE_ES_UNI1").setState("DISABLED");
        getActivity("CREATE_ES_UNI2").setState("DISABLED");
      }

    } else if (actId.equals("CREATE_ES_UNI1")) {
      UNISelectionTable sel_unis = (UNISelectionTable) getAttribute("EsSelectedUnis");

      ESAttribute ce_vlan = (ESAttribute)getAttribute("EsUniCeVlans");
      // When either attribute is missing, the activity's state is left unchanged.
      if(sel_unis != null && ce_vlan != null){
        //disables commit if enabled
        boolean sel_empty = sel_unis.getAddMap().size() == 0;
        boolean sel_ok = sel_unis.validateForUNI();
        boolean ce_vlan_ok = true;
        if(sel_ok){
          ce_vlan_ok = ce_vlan.validate();
        }
        if(!sel_empty && sel_ok && ce_vlan_ok){
          act.setState("OK");
        }else{
          // Only this failure path calls postActivityChange; the OK branch just sets the state.
          act.setState(sel_empty?"ENABLED":"ERROR");
          //disable commit
          getActivity("CREATE_ES_BWP").setState("DISABLED");
          getActivity("SUMMARY").setState("DISABLED");
          postActivityChange(act);
        }
      }
    } else if (actId.equals("CREATE_ES_UNI2")) {
        UNISelectionTable sel_unis = (UNISelectionTable) getAttribute("EsSelectedUnis");
        ESAttribute ce_vlan = (ESAttribute)getAttribute("EsUniCeVlans");
        if(sel_unis != null && ce_vlan != null){
          //disables commit if enabled
          boolean sel_empty = sel_unis.getAddMap().size() == 0;
          boolean sel_ok = sel_unis.validateForUNI();
          boolean ce_vlan_ok = true;
          if(sel_ok){
            ce_vlan_ok = ce_vlan.validate();
          }
          if(!sel_empty && sel_ok && ce_vlan_ok){
            act.setState("OK");
          }else{
            act.setState(sel_empty?"ENABLED":"ERROR");
            //disable commit
            getActivity("CREATE_ES_BWP2").setState("DISABLED");
            getActivity("CREATE_ES_TRANSPORT").setState("DISABLED");
            getActivity("SUMMARY").setState("DISABLED");
            postActivityChange(act);
          }
        }
    }
    //bwp page 

     else if (actId.equals("CREATE_ES_BWP")) {
       if(!bwp_page_visited){
         String current_act = getCurrentActivity();
         bwp_page_visited = "CREATE_ES_BWP".equals(current_act);
       }

      // As with the L2CP pages, the flag is shared with CREATE_ES_BWP2, so visiting either BWP
      // page enables validation of both.
      if(bwp_page_visited){
        UNISelectionTable sel_unis = (UNISelectionTable) getAttribute("EsSelectedUnis");
        ES_BWPCosSettings bwp_cos = (ES_BWPCosSettings) getAttribute("EsUNI_BWP_COS");
        if(sel_unis != null && bwp_cos != null){
          //disables commit if enabled
          boolean sel_ok = sel_unis.validateForBWP();

           boolean bwp_cos_ok = true;
           if(sel_ok){
             bwp_cos_ok = bwp_cos.validate();
           }
           // Unlike the UNI pages, the BWP pages call postActivityChange on success as well as on
           // failure.
           if(sel_ok && bwp_cos_ok){
             act.setState("OK");

             postActivityChange(act);
           }else{
             act.setState("ERROR");
             //disable commit
             getActivity("SUMMARY").setState("DISABLED");

             postActivityChange(act);
           }
        }
      }
    }else if (actId.equals("CREATE_ES_BWP2")) {
        if(!bwp_page_visited){
          String current_act = getCurrentActivity();
          bwp_page_visited = "CREATE_ES_BWP2".equals(current_act);
        }

       if(bwp_page_visited){
         UNISelectionTable sel_unis = (UNISelectionTable) getAttribute("EsSelectedUnis");
         ES_BWPCosSettings bwp_cos = (ES_BWPCosSettings) getAttribute("EsUNI_BWP_COS");
         if(sel_unis != null && bwp_cos != null){
           //disables commit if enabled
           boolean sel_ok = sel_unis.validateForBWP();

            boolean bwp_cos_ok = true;
            if(sel_ok){
              bwp_cos_ok = bwp_cos.validate();
            }
            if(sel_ok && bwp_cos_ok){
              act.setState("OK");

              postActivityChange(act);
            }else{
              act.setState("ERROR");
              //disable commit
              getActivity("SUMMARY").setState("DISABLED");

              postActivityChange(act);
            }
         }
       }
     } else if(actId.equals("CREATE_ES_TRANSPORT")){
       if(!transport_page_visited){
         String current_act = getCurrentActivity();
         transport_page_visited = "CREATE_ES_TRANSPORT".equals(current_act);
       }

       // transportOK starts true, so any transport type other than 2 passes this page.
       if(transport_page_visited){
          boolean transportOK = true;
          //1. check NSV validity
          AxxEnum transportType = (AxxEnum)this.get("EsTransportType");
          if(transportType.value() == 2){
             AxxAttributeListEnum  es_transport_enum = (AxxAttributeListEnum) get("EsTransport");
             String es_transport_value = (String)es_transport_enum.getValue();
              if(es_transport_value.equals("0") || es_transport_value.equals("0.0.0.0")){
                transportOK = true;
             }else{
                // From here the page fails unless every later step succeeds: a VLAN in range, a
                // derived port, and a member list for that port that lacks the VLAN.
                transportOK = false;
                Object es_vlanIdObj = this.get("EsVlanId");
                Integer es_vlanId =null;
                // EsVlanId may arrive as a String or an Integer. An empty string leaves it null. A
                // non-numeric string also leaves it null.
                if(es_vlanIdObj instanceof String){
                   String es_vlanIdString = (String)es_vlanIdObj;
                   if( !es_vlanIdString.equals("") && es_vlanIdString.length() > 0 ){
                      try {
                         // A non-numeric string such as "abc" is caught here and leaves the VLAN
                         // null, which fails the page.
                         es_vlanId = new Integer((String) es_vlanIdObj);
                      } catch (NumberFormatException e) {
                         es_vlanId = null;
                      }
                   }
                }
                // An Integer value is used as it is, with no parsing.
                if(es_vlanIdObj instanceof Integer){
                     es_vlanId = (Integer) es_vlanIdObj;
                }

                // The VLAN must be positive and at most 4094.
                if( es_vlanId != null && es_vlanId.intValue() > 0 && es_vlanId.intValue() <= 4094 ){
                   //get NSV transport port from nsv
                   String transport_port = null;
                   //find port if not 0
                   if(es_transport_value.indexOf("0")>1){
                        // The port is the text before the second dot. For "1.10.2" the first '0'
                        // is at index 3, so the port is found; the dots are at indexes 1 and 4,
                        // and the port is "1.10". A value with no '0' after index 1 leaves the
                        // port null, and the page fails.
                        int second_dot = es_transport_value.indexOf(".");
                        second_dot = es_transport_value.indexOf(".",second_dot +1);
                        transport_port = es_transport_value.substring(0,second_dot);
                   }

                   if(transport_port!=null){
                      //find vlanId, if used, transportOK = false
                      //get map
                      Map<String,ArrayList<Integer>> transportMemberVlanIdsMap =
                           (Map<String,ArrayList<Integer>>) this.getModel().getAttribute("EsTransportMemberVlanIds").getValue();
                      ArrayList<Integer> l1_vlan_mux_vlanids = null;
                      if(transportMemberVlanIdsMap !=  null){
                         //get for this port
                         l1_vlan_mux_vlanids = transportMemberVlanIdsMap.get(transport_port);
                      }
                      // A port with no entry in the map leaves transportOK false. With an entry,
                      // the VLAN passes only if it isn't already in the list; for example, 100
                      // fails against [100, 200].
                      if(l1_vlan_mux_vlanids != null){
                         //has transport nsv port member vlanIds
                         if(!l1_vlan_mux_vlanids.contains(es_vlanId)){
                            transportOK = true;
                         }
                      }
                   }//end finding nsv transport port
                }//end vlan check
             }//end NSV check

          }//end nsv check

         if(transportOK){
               act.setState("OK");
         }else if(!transportOK){//error
               // A transport error also disables SUMMARY, so the commit step can't be reached.
               act.setState("ERROR");
               //disable commit
               getActivity("SUMMARY").setState("DISABLED");
         }else{
            act.setState("ENABLED");
            //disable commit
            getActivity("SUMMARY").setState("DISABLED");
         }//end transport page validate
       }//end if transport_page_visited
     }//end transport page

    else{
    // Activity ids not matched above, including TASK_SELECTION, are validated by the superclass.
    super.validate(act);
 }
 }//end validate method

}
