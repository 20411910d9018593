/*
 * Checks IPv4 addresses against an allow list made of exact addresses and network/mask rules.
 * Settings arrive through addSetting or addSettings: an entry with a '/' becomes a MaskRule, and
 * any other entry is normalised and stored as an exact address. isvalidip first normalises its
 * input and looks for an exact match. It then tests each mask rule by comparing the masked octets.
 * When no rules of either kind have been added, every address is accepted.
 */
package tools.net;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;

import tools.Tools;

public class IPValidator {
	private Logger logger;
	/**
	 * Holds addresses in the canonical text form that validateip produces, so a lookup matches
	 * only when the input is normalised the same way.
	 */
	private final HashSet iprules = new HashSet();

	public void addIPRule(String ip) throws Exception {
		if (ip == null) {
			throw new NullPointerException("The input ip is null!");
		}
		ip = validateip(ip);
		iprules.add(ip);
	}

	public String validateip(String ip) {
		String[] ary = ip.split("\\.");
		if (ary.length != 4) {
			throw new IllegalArgumentException(
					"The ip is less than 4 parts! (" + ip + "," + ary.length + ")");
		}
		StringBuffer sbip = new StringBuffer();
		int ippart = 0;
		for (int i = 0; i < ary.length; i++) {
			if (i > 0) {
				sbip.append('.');
			}
			ippart = Integer.parseInt(ary[i]);
			if (ippart < 0 || ippart > 255) {
				throw new IllegalArgumentException(
						"The ip part is less than 0 or greater than 255! (" + ip + ")");
			}
			sbip.append(String.valueOf(ippart));
		}
		return sbip.toString();
	}

	private final HashSet maskrules = new HashSet();

	public void addMaskRule(String mask) throws Exception {
		if (mask == null) {
			throw new NullPointerException("The input mask is null!");
		}
		MaskRule mr = new MaskRule(mask);
		this.maskrules.add(mr);
	}

	/**
	 * The presence of a '/' anywhere in the text is the only thing that decides between a mask
	 * rule and an exact address.
	 */
	public void addSetting(String setting) throws Exception {
		if (setting == null) {
			throw new NullPointerException("The input setting is null!");
		}
		if (setting.indexOf('/') > -1) {
			this.addMaskRule(setting);
		} else {
			this.addIPRule(setting);
		}
	}

	public void addSettings(String settings) throws Exception {
		if (settings == null) {
			throw new NullPointerException("The input settings is null!");
		}
		// Entries are comma-separated and trimmed. If one entry throws, the loop stops, but the
		// entries before it stay added.
		String[] strary = settings.split(",");
		for (String setting : strary) {
			this.addSetting(setting.trim());
		}
	}

	public boolean isvalidip(String ip) {
		// With both rule sets empty, no parsing happens, so even a malformed or null input returns
		// true here.
		if (this.iprules.size() == 0 && this.maskrules.size() == 0) {
			return true;
		}
		try {
			ip = this.validateip(ip);
			if (this.iprules.contains(ip)) {
				return true;
			}
			boolean match = true;
			MaskRule iprule;
			for (Iterator ite = this.maskrules.iterator(); ite.hasNext();) {
				match = true;
				iprule = (MaskRule) ite.next();
				String[] inputip_parts = ip.split("\\.");
				for (int i = 0; i < inputip_parts.length; i++) {
					if ((iprule.getIp()[i] & iprule.getSubmask()[i]) != (Integer.parseInt(inputip_parts[i])
							& iprule.getSubmask()[i])) {
						match = false;
						break;
					}
				}
				if (match) {
					return true;
				}
			}
			return false;
		} catch (Exception ex) {
			if (logger != null) {
				logger.error("", ex);
			} else {
				ex.printStackTrace(System.err);
			}
		}
		return false;
	}

	public void setLogger(Logger log) {
		this.logger = log;
	}

	public void removeRules() {
		if (this.iprules != null) {
			this.iprules.clear();
		}
		if (this.maskrules != null) {
			this.maskrules.clear();
		}
	}

	/**
	 * Stores a network address and its mask as four octet ints each, parsed from "a.b.c.d/prefix"
	 * or "a.b.c.d/m.m.m.m".
	 */
	class MaskRule {
		private int[] ip = new int[4];
		private int[] submask = new int[4];

		public MaskRule(String maskrule) {
			int index = maskrule.indexOf('/');
			if (index == -1) {
				throw new IllegalArgumentException(
						"The input mask format is invalid! It should be xxx.xxx.xxx.xxx/xxx.xxx.xxx.xxx or xxx.xxx.xxx.xxx/xx. ("
								+ maskrule + ")");
			}
			String part1 = validateip(maskrule.substring(0, index));
			String part2 = maskrule.substring(index + 1);
			String[] ary_p1 = part1.split("\\.");
			for (int i = 0; i < ary_p1.length; i++) {
				this.ip[i] = Integer.parseInt(ary_p1[i]);
			}
			// A mask part with no dot is read as a prefix length; otherwise it is read as a dotted
			// mask.
			if ((index = part2.indexOf('.')) == -1) {
				// prefix length: build a 32-bit binary string of ones followed by zeros
				int maskbits = Integer.parseInt(part2);
				String maskstr = Tools.Norm(Tools.Norm("", maskbits, '1'), -32, '0');
				for (int i = 0; i < this.submask.length; i++) {
					// Each 8-character slice is parsed in base 2. For /20, the slices 11111111,
					// 11111111, 11110000 and 00000000 give octets 255, 255, 240 and 0.
					this.submask[i] = Integer.parseInt(maskstr.substring(i * 8, i * 8 + 8), 2);
				}
			} else {
				// A dotted mask is only range-checked, so any four values from 0 to 255 are
				// accepted as a mask.
				part2 = validateip(part2);
				String[] ary_p2 = part2.split("\\.");
				for (int i = 0; i < ary_p2.length; i++) {
					this.submask[i] = Integer.parseInt(ary_p2[i]);
				}
			}
		}

		public int[] getIp() {
			return this.ip;
		}

		public void setIp(int[] ip) {
			this.ip = ip;
		}

		public int[] getSubmask() {
			return this.submask;
		}

		public void setSubmask(int[] submask) {
			this.submask = submask;
		}

		/**
		 * Two rules are equal when both the address arrays and the mask arrays match element by
		 * element.
		 */
		public boolean equals(Object o) {
			MaskRule mr = (MaskRule) o;
			if (Arrays.equals(this.getIp(), mr.getIp())
					&& Arrays.equals(this.getSubmask(), mr.getSubmask())) {
				return true;
			} else {
				return false;
			}
		}

		public String toString() {
			StringBuffer sblog = new StringBuffer();
			for (int i = 0; i < this.ip.length; i++) {
				if (i > 0) {
					sblog.append('.');
				}
				sblog.append(this.ip[i]);
			}
			sblog.append('/');
			for (int i = 0; i < this.submask.length; i++) {
				if (i > 0) {
					sblog.append('.');
				}
				sblog.append(this.submask[i]);
			}
			return sblog.toString();
		}
	}
}
