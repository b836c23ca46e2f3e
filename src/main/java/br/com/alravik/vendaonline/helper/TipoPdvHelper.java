/*
 * Builds TipoPdv settings from Properties and indexes each by its tipoPdv description. It reads
 * either a semicolon-separated "listaPdv" of keys, each with its own prefixed properties, or
 * unprefixed single-type properties. Each loadPdvs call adds to the same map and list.
 */
package br.com.alravik.vendaonline.helper;

import br.com.alravik.vendaonline.to.TipoPdv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TipoPdvHelper {

	private Map<String, TipoPdv> mapaDePdvs = new HashMap<String, TipoPdv>();
	
	private List<String> tipoPdvsDescricao = new ArrayList<String>();
	
	public TipoPdvHelper(Properties props) {		
		loadPdvs(props);
	}

	public void loadPdvs(Properties props) {
			
		String listaDePdvs = props.getProperty("listaPdv");

		if (listaDePdvs != null) {
			// Each key prefixes its own properties, e.g. "a;b" reads "a.tipoPdv" and "b.tipoPdv".
			List<String> tipoPdvKeys = Arrays.asList(listaDePdvs.split(";"));
			for (String tipoPdvKey : tipoPdvKeys) {
				TipoPdv tipoPdv = new TipoPdv();
				tipoPdv.setTipoPdvKey(tipoPdvKey);
				String tipoPdvDescricao = props.getProperty(tipoPdvKey.concat(".tipoPdv"));
				tipoPdv.setTipoPdv(tipoPdvDescricao);
				tipoPdvsDescricao.add(tipoPdvDescricao);
				String dateDirFormat = props.getProperty(tipoPdvKey.concat(".dateDirFormat"));
				// An empty format becomes null here, unlike in the single-type branch.
				tipoPdv.setDateDirFormat((dateDirFormat != null && !"".equals(dateDirFormat)) ? dateDirFormat : null);
				String fileMask = props.getProperty(tipoPdvKey.concat(".fileMask"));
				tipoPdv.setFileMask(fileMask);
				String multiLoja = props.getProperty(tipoPdvKey.concat(".multiloja"));
				// A missing property parses as false.
				tipoPdv.setMultiloja(Boolean.parseBoolean(multiLoja));
				// A repeated description replaces the earlier map entry, while the list keeps
				// both.
				mapaDePdvs.put(tipoPdvDescricao, tipoPdv);
			}
		}
		else { // configuracao antiga, com um unico tipo de pdv
			TipoPdv tipoPdv = new TipoPdv();
			tipoPdv.setTipoPdv(props.getProperty("tipoPdv"));
			tipoPdv.setDateDirFormat(props.getProperty("dateDirFormat"));
			tipoPdv.setFileMask(props.getProperty("fileMask"));
			tipoPdv.setMultiloja(Boolean.valueOf(props.getProperty("vendaonline.multiloja")));
			// This branch adds nothing to the description list.
			mapaDePdvs.put(tipoPdv.getTipoPdv(), tipoPdv);
		}
	}
	
	public Map<String, TipoPdv> getTipoPdvs(){
		return mapaDePdvs;
	}
	
	public Object[] getTipoPdvsDescricao() {		
		return tipoPdvsDescricao.toArray();
	}
}
