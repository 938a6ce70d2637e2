package com.zalvidex.zalvidex;

public final class R {
	public static final class string {
		public static final int countrycode 			= 2131296271;
		public static final int phonenumberhint 		= 2131296272;
		public static final int putsmscode 				= 2131296278;
		public static final int back 					= 2131296279;
		public static final int cancel 					= 2131296277;
		public static final int failedtoconnect 		= 2131296273;
		public static final int unknownserveranswer 	= 2131296274;
		public static final int start_zalvidex 			= 2131296276;
		public static final int close 					= 2131296275;
		public static final int registrationcancel 		= 2131296285;
		public static final int registrationsuccess 	= 2131296284;
		public static final int ok 						= 2131296283;
		public static final int badsmscode 				= 2131296282;
		public static final int smscode 				= 2131296281;
		public static final int send 					= 2131296280;
		public static final int accesscontactapproval 	= 2131296286;
		public static final int failedToPostToServer 	= 2131296289;
		public static final int invite 					= 2131296287;
		public static final int sending					= 2131296302;
		public static final int speaker 				= 2131296326;
		public static final int mute 					= 2131296325;
		public static final int invite_short 			= 2131296327;
		public static final int delete 					= 2131296266;
		public static final int delete_all				= 2131296267;

	    public static final int call_status_nothing		= 2131296304;		
		public static final int call_status_connecting	= 2131296305;	
		public static final int call_status_registering = 2131296306;	
		public static final int call_status_calling	    = 2131296307;	
		public static final int call_status_oncall		= 2131296308;		
		public static final int call_status_disconnected= 2131296309;
		public static final int call_status_incoming	= 2131296310;	
		public static final int contacts				= 2131296262;
		public static final int answer					= 2131296298;
		public static final int decline					= 2131296299;
		public static final int gsm 					= 2131296300;
		public static final int syncronize		        = 2131296257;	
		public static final int updating				= 2131296301;	
		public static final int registration			= 2131296303;	
		public static final int failed				    = 2131296317;			
		public static final int sent				    = 2131296316;		
		public static final int cont					= 2131296311;	
		public static final int conversationCleared		= 2131296290;
		public static final int empty_calllog		    = 2131296296;		
		public static final int empty_chathistory	    = 2131296297;	
		public static final int wrnClearConversations 	= 2131296337;
		public static final int wrnClearLog 	        = 2131296336;
		public static final int mnuUnregister			= 2131296330;	
		public static final int wrnUnregister_title     = 2131296331;
		public static final int wrnYes					= 2131296332;
		public static final int wrnNo					= 2131296333;
		public static final int unregistered			= 2131296334;
		public static final int mnuClearLog		        = 2131296335;
		public static final int about					= 2131296268;
		public static final int alert_hasvoypi			= 2131296329;
		public static final int alert_novoypi			= 2131296328;
		public static final int app_name				= 2131296270;
		public static final int call					= 2131296263;
		public static final int call_log				= 2131296264;
		public static final int chat					= 2131296265;
		public static final int chat_message_to_send	= 2131296324;
		public static final int hangup					= 2131296318;
		public static final int infoUnreadMsgs			= 2131296339;
		public static final int inviteMsg				= 2131296288;
		public static final int mnuClearThread			= 2131296269;
		public static final int not_implemented_yet		= 2131296291;
		public static final int notification_chat		= 2131296294;
		public static final int notification_missed_call = 2131296295;
		public static final int nowificonnection		= 2131296292;
		public static final int phone					= 2131296261;
		public static final int send_again_call			= 2131296312;
		public static final int send_again_email		= 2131296314;
		public static final int send_again_sms			= 2131296313;
		public static final int send_again_title		= 2131296315;
		public static final int sync					= 2131296256;
		public static final int syncDone				= 2131296259;
		public static final int syncStart				= 2131296258;
		public static final int type_to_filter			= 2131296293;
		public static final int zalvidex					= 2131296260;
		public static final int welcome_line1			= 2131296320;
		public static final int welcome_line2			= 2131296321;
		public static final int welcome_line3			= 2131296322;
		public static final int welcome_line4			= 2131296323;
		public static final int welcome_title			= 2131296319;
		public static final int wrnClearConversation	= 2131296338;
	}
	
	public static final class drawable {
		public static final int incall_background 					= 2130837553;
		public static final int zalvidex_35x85							= 2130837576;
		public static final int freesms								= 2130837528;
		public static final int freecall							= 2130837527;
		public static final int answer	      						= 2130837504;
		public static final int decline     						= 2130837523;
		public static final int picture_background					= 2130837560;
		public static final int contact_picture_border_pressed		= 2130837522;
		public static final int contact_picture_border_highlight	= 2130837520;
		public static final int contact_picture_border_normal		= 2130837521;
		public static final int spinner_black_16					= 2130837573;
		public static final int invite	      						= 2130837554;
		public static final int donkey	      						= 2130837524;
		public static final int welcome_background					= 2130837577;
		public static final int background_button					= 2130837508;
		public static final int ic_search							= 2130837537;
		public static final int bottom_bar							= 2130837514;
		public static final int ic_tab_contact						= 2130837539;
		public static final int ic_tab_history						= 2130837540;
		public static final int ic_tab_chat							= 2130837538;
		public static final int ic_tab_zalvidex						= 2130837552;
		public static final int ic_tab_more							= 2130837541;
		public static final int ic_tab_selected_chat				= 2130837542;
		public static final int ic_tab_unselected_chat				= 2130837547;
		public static final int ic_tab_selected_more    			= 2130837544;
		public static final int ic_tab_selected_contacts			= 2130837543;
		public static final int ic_tab_unselected_contacts 			= 2130837548;
		public static final int ic_tab_unselected_more				= 2130837549;
		public static final int ic_tab_selected_recent				= 2130837545;
		public static final int ic_tab_unselected_recent			= 2130837550;
		public static final int ic_tab_selected_starred				= 2130837546;
		public static final int ic_tab_unselected_starred			= 2130837551;
		public static final int line_top							= 2130837556;
		public static final int line_bottom							= 2130837555;
		public static final int emoticon							= 2130837525;
		public static final int emoticon01							= 2130837526;
		public static final int pic_sms1							= 2130837558;
		public static final int pic_sms2							= 2130837559;
		public static final int audio_sms1							= 2130837505;
		public static final int audio_sms2							= 2130837506;
		public static final int audio_sms3							= 2130837507;
		public static final int cont								= 2130837519;
		public static final int call_contact						= 2130837515;
		public static final int ic_contact_picture					= 2130837530;
		public static final int logo								= 2130837557;
		public static final int ic_launcher								= 2130837534;
		public static final int ic_notification_chat								= 2130837535;
		public static final int chat_bg									= 2130837516;
		public static final int chat_isay								= 2130837517;
		public static final int chat_yousay								= 2130837518;
		public static final int ic_call									= 2130837529;
		public static final int ic_hangup									= 2130837531;
		public static final int bg_incall_undefined									= 2130837513;
		public static final int bg_incall_connected									= 2130837510;
		public static final int bg_incall_end									= 2130837511;
		public static final int bg_incall_hold									= 2130837512;	
		public static final int bg_contact_picture									= 2130837509;		
		public static final int ic_jog_dial_decline									= 2130837533;	
		public static final int ic_jog_dial_answer									= 2130837532;		
		public static final int ic_phone									= 2130837536;
		public static final int snd_angry									= 2130837561;
		public static final int snd_cheering									= 2130837562;
		public static final int snd_embarrassed									= 2130837563;
		public static final int snd_fart									= 2130837564;
		public static final int snd_happy									= 2130837565;
		public static final int snd_hello									= 2130837566;
		public static final int snd_love									= 2130837567;
		public static final int snd_rooster									= 2130837568;
		public static final int snd_sexy_hi									= 2130837569;
		public static final int snd_smile									= 2130837570;
		public static final int snd_tears									= 2130837571;
		public static final int snd_wink									= 2130837572;
		public static final int sym_action_chat									= 2130837574;
		public static final int sym_action_sms									= 2130837575;
		
	}
	
	public static final class attr {
	}
	
	public static final class array {
		public static final int countrycode 			= 2131165184;
		public static final int more_values				= 2131165185;
		public static final int more_values_value 		= 2131165186;
	}

	public static final class anim {
        public static final int push_left_in 			= 2130968576;
        public static final int push_left_out 			= 2130968577;
	}

	public static final class color {
		public static final int background_bar 			= 2131099648;
		public static final int blue_text 				= 2131099649;
		
	}

	public static final class style {
		public static final int ZalvidexText 				= 2131361792;
		public static final int ZalvidexText_TopBar 		= 2131361793;
		public static final int TopBar 					= 2131361794;
		public static final int ZalvidexText_Caption		= 2131361795;
	}

	public static final class id {
		public static final int cntContact 			= 2131230721;
		public static final int tag_contact_info 	= 2131230720;
				
		public static final int edtPhoneNumber 		= 2131230765;
		public static final int spnCounteryCode  	= 2131230763;
		public static final int btnInvite 			= 2131230775;
		public static final int btnRegister		 	= 2131230766;
		public static final int btnHangup 			= 2131230762;
		public static final int btnAnswer   		= 2131230761;
		public static final int btnDecline 			= 2131230760;
		public static final int edtSMSCode 			= 2131230767;
		public static final int btnDoneSMS 			= 2131230773;
		public static final int btnCancelSMS  		= 2131230772;
		public static final int btnClose 			= 2131230751;
		public static final int imgPhone 			= 2131230778;
		public static final int imgSms 				= 2131230779;
		public static final int mnuUnregister 		= 2131230782;
		public static final int mnuCall 			= 2131230785;
		public static final int mnuClearLog 		= 2131230783;
		public static final int mnuClearThread 		= 2131230784;
		public static final int mnuSync 			= 2131230786;
		public static final int txtSending 			= 2131230729;
		public static final int search_box 			= 2131230745;
		public static final int txtCallState 		= 2131230753;
		public static final int txtCounteryCode 	= 2131230764;
		public static final int cntInCall 			= 2131230752;
		public static final int contactEntryNum 	= 2131230777;
		public static final int callControlButtons 	= 2131230755;
		public static final int contactEntryDesc 	= 2131230776;
		public static final int contactList 		= 2131230774;
		public static final int txtCodeSentTo 		= 2131230768;
		public static final int btnSendAgainSms 	= 2131230770;
		public static final int btnSendAgainEmail 	= 2131230771;
		public static final int btnSendAgainCall 	= 2131230769;
		public static final int btnsIncoming 		= 2131230759;
		public static final int txtHasZalvidex 		= 2131230750;
		public static final int cntContactEntry 	= 2131230746;
		public static final int phone_number 		= 2131230749;		
		public static final int tglSpeaker 			= 2131230757;
		public static final int tglMute 			= 2131230756;		
		public static final int viewSwitcher 		= 2131230758;
		public static final int contact_name 		= 2131230748;	
		public static final int btnSend 			= 2131230731;
		public static final int edtMsg 				= 2131230730;
		public static final int lstChatMessages  	= 2131230728;
		public static final int txtMessage 	= 2131230726;
		public static final int txtRemoteName  	= 2131230727;
		public static final int imgContactImage = 2131230725;
		public static final int btnIcon1  = 2131230732;
		public static final int btnIcon2  = 2131230733;
		public static final int btnIcon3  = 2131230734;
		public static final int btnIcon4  = 2131230735;
		public static final int btnIcon5  = 2131230736;
		public static final int btnIcon6  = 2131230737;
		public static final int btnIcon7  = 2131230738;
		public static final int btnIcon8  = 2131230739;
		public static final int btnIcon9  = 2131230740;
		public static final int btnIcon10  = 2131230741;
		public static final int btnIcon11  = 2131230742;
		public static final int btnIcon12  = 2131230743;
		public static final int txtTime = 2131230724;
		public static final int cntMessageEntry = 2131230744;

		
		public static final int imgEvent 	= 2131230722;
		public static final int txtContactNumber = 2131230754;
		public static final int txtContactName  = 2131230723;
		public static final int txtTitle = 2131230781;
		public static final int imgLogo = 2131230780;
		public static final int txtIndex = 2131230747;

	}

	public static final class layout {
		public static final int about 					= 2130903040;
		public static final int main 					= 2130903051;
		public static final int registration 			= 2130903052;
		public static final int error 					= 2130903049;
		public static final int welcome 				= 2130903055;
		public static final int contact_list 			= 2130903047;
		public static final int contact_list_item 		= 2130903048;
		public static final int single_contact_info 	= 2130903053;
		public static final int single_contact_list_item = 2130903054;
		public static final int calllog_list 			= 2130903041;
		public static final int calllog_list_item		= 2130903042;
		public static final int chat_main				= 2130903045;
		public static final int chat_history_list_item	= 2130903044;
		public static final int chat_history 			= 2130903043;
		public static final int chat_message_entry 		= 2130903046;
		public static final int incall 					= 2130903050;
	}

	public static final class raw {
		public static final int ringback 				= 2131034115;
		public static final int snd_angry 				= 2131034117;
		public static final int snd_cheering 			= 2131034118;
		public static final int snd_fart 				= 2131034119;
		public static final int snd_hello 				= 2131034120;
		public static final int snd_rooster 			= 2131034121;
		public static final int snd_sexy_hi 			= 2131034122;
		public static final int smschat 				= 2131034116;
		public static final int audio_sms1 				= 2131034112;
		public static final int audio_sms2 				= 2131034113;
		public static final int audio_sms3 				= 2131034114;
	}

	public static final class menu {
		public static final int about_menu 				= 2131427328;
		public static final int main_menu 				= 2131427333;
		public static final int contacts_menu 			= 2131427332;
		public static final int call_log_menu			= 2131427329;
		public static final int chat_history_menu		= 2131427330;
		public static final int chat_menu				= 2131427331;
	}
}
