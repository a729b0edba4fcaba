/*
 * Serves process-instance operations as API endpoints: listing, fetching, saving and deleting
 * instances; saving drafts and starting instances, either synchronously or asynchronously; loading
 * the start form and instance form; approval history; flow diagrams; working out the start path
 * for a triggered flow; and batch starts from stored business data. Each endpoint creates an
 * APIResult and hands the work to the injected repositories, services and BpmInstUtil helpers.
 * Exceptions caught inside an endpoint become an ERROR_BPMN result through setExceptionResult
 * instead of propagating. The async variants copy the current request attributes and/or the
 * logging MDC into the command, and pass the context vo along with it, so the work done off the
 * request thread keeps that context. The collaborator fields are filled by setter injection and
 * shared by all endpoints; the permission flag only affects getFormData.
 */
package com.lc.ibps.bpmn.provider;

import cn.hutool.core.bean.BeanUtil;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmInstMgrService;
import com.lc.ibps.bpmn.api.IBpmInstService;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.BpmOperTypeEnum;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;
import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmProcStatusService;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.helper.BpmInstBuilder;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;
import com.lc.ibps.bpmn.persistence.model.FlowHistoryVo;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;
import com.lc.ibps.bpmn.utils.BpmApprovalUtil;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.bpmn.utils.BpmInstUtil;
import com.lc.ibps.bpmn.utils.BpmOperUtil;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;
import com.lc.ibps.bpmn.vo.BpmInstStartReturnVo;
import com.lc.ibps.bpmn.vo.BusDataStartVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationResultVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationVo;
import com.lc.ibps.bpmn.vo.PreStartVo;
import com.lc.ibps.bpmn.vo.SubDefDataStartVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.api.IFormFieldCacheService;
import com.lc.ibps.form.api.IFormRightsMgrService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.ActivitiException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring service bean that implements both the instance query interface and the instance
 * management interface. Every public endpoint follows the same pattern: build a result, delegate,
 * and map exceptions to the result state. Callers should therefore check the result state rather
 * than expect an exception.
 */
@Api(tags = "流程实例", value = "流程实例控制类")
@Service
public class BpmInstProvider extends GenericProvider implements IBpmInstService, IBpmInstMgrService {
    /**
     * Read from configuration and true when the property is absent. When false, getFormData skips
     * the form-rights lookup for inner forms and returns an empty permissions string, so the
     * client gets no field-level restrictions.
     */
    @Value("${business.form.permission.enabled:true}")
    private boolean permissionEnabled;

    private IBoDefService boDefService;
    private BpmInstRepository bpmInstRepository;
    /**
     * Domain object behind save, removeByIds and the flow path simulation. The provider does not
     * persist instances directly through the repository.
     */
    private BpmInst bpmInst;
    private IBpmDefineReader bpmDefineReader;
    private BpmDefineService bpmDefineService;
    private BpmFormService bpmFormService;
    private BpmBoService bpmBoService;
    private IFormRightsMgrService formRightsMgrService;
    private BpmProcInstService bpmProcInstService;
    private BpmTaskService bpmTaskService;
    private BpmApprovalService bpmApprovalService;
    private DiagramService diagramService;
    private BpmInstHisRepository bpmInstHisRepository;
    private BpmTaskRepository bpmTaskRepository;
    private BpmTrigerFlowRepository bpmTrigerFlowRepository;
    private IBoInstanceService boInstanceService;
    private BpmIdentityService bpmIdentityService;
    private BpmIdentityExtractService bpmIdentityExtractService;
    private BpmDefineXmlRepository bpmDefineXmlRepository;
    /**
     * Supplies the per-node style map used to colour the diagram in flowImageXml. It is only
     * consulted when that method has to resolve the instance itself.
     */
    private BpmProcStatusService flowStatusService;
    /**
     * Used by setFormFieldCacheData to load cached field data by form id, which is then merged
     * into the result variables.
     */
    private IFormFieldCacheService formFieldCacheService;
    
    /**
     * Setter injection: Spring calls each setter once while creating the bean, before any endpoint
     * runs. Every setter below just stores its argument in the matching field.
     */
    @Autowired
    public void setBoDefService(IBoDefService boDefService) {
        this.boDefService = boDefService;
    }


    @Autowired
    public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
        this.bpmInstRepository = bpmInstRepository;
    }

    @Autowired
    public void setBpmInst(BpmInst bpmInst) {
        this.bpmInst = bpmInst;
    }

    @Autowired
    public void setBpmDefineReader(IBpmDefineReader bpmDefineReader) {
        this.bpmDefineReader = bpmDefineReader;
    }

    @Autowired
    public void setBpmDefineService(BpmDefineService bpmDefineService) {
        this.bpmDefineService = bpmDefineService;
    }

    @Autowired
    public void setBpmFormService(BpmFormService bpmFormService) {
        this.bpmFormService = bpmFormService;
    }

    @Autowired
    public void setBpmBoService(BpmBoService bpmBoService) {
        this.bpmBoService = bpmBoService;
    }

    @Autowired
    public void setFormRightsMgrService(IFormRightsMgrService formRightsMgrService) {
        this.formRightsMgrService = formRightsMgrService;
    }

    @Autowired
    public void setBpmProcInstService(BpmProcInstService bpmProcInstService) {
        this.bpmProcInstService = bpmProcInstService;
    }

    @Autowired
    public void setBpmTaskService(BpmTaskService bpmTaskService) {
        this.bpmTaskService = bpmTaskService;
    }

    @Autowired
    public void setBpmApprovalService(BpmApprovalService bpmApprovalService) {
        this.bpmApprovalService = bpmApprovalService;
    }

    @Autowired
    public void setDiagramService(DiagramService diagramService) {
        this.diagramService = diagramService;
    }

    @Autowired
    public void setBpmInstHisRepository(BpmInstHisRepository bpmInstHisRepository) {
        this.bpmInstHisRepository = bpmInstHisRepository;
    }

    @Autowired
    public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
        this.bpmTaskRepository = bpmTaskRepository;
    }

    @Autowired
    public void setBpmTrigerFlowRepository(BpmTrigerFlowRepository bpmTrigerFlowRepository) {
        this.bpmTrigerFlowRepository = bpmTrigerFlowRepository;
    }

    @Autowired
    public void setBoInstanceService(IBoInstanceService boInstanceService) {
        this.boInstanceService = boInstanceService;
    }

    @Autowired
    public void setBpmIdentityService(BpmIdentityService bpmIdentityService) {
        this.bpmIdentityService = bpmIdentityService;
    }

    @Autowired
    public void setBpmIdentityExtractService(BpmIdentityExtractService bpmIdentityExtractService) {
        this.bpmIdentityExtractService = bpmIdentityExtractService;
    }

    @Autowired
    public void setBpmDefineXmlRepository(BpmDefineXmlRepository bpmDefineXmlRepository) {
        this.bpmDefineXmlRepository = bpmDefineXmlRepository;
    }

    @Autowired
    public void setFlowStatusService(BpmProcStatusService flowStatusService) {
        this.flowStatusService = flowStatusService;
    }
    
    @Autowired
    public void setFormFieldCacheService(IFormFieldCacheService formFieldCacheService) {
        this.formFieldCacheService = formFieldCacheService;
    }

    @Override
    @ApiOperation(value = "【流程实例】列表", notes = "【流程实例】列表(分页条件查询)数据")
    public APIResult<APIPageList<BpmInstPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        // Pages the instances visible to the current user. When the caller supplies no status
        // filter, the query is limited to draft, running and suspended instances.
        APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
        try {
            QueryFilter queryFilter = getQueryFilter(request);

            Map<String, Object> params = queryFilter.getParams();
            // Both key spellings are checked so that a status filter sent by the client in either
            // case is kept as sent. Example: a request with no status parameter gets STATUS_ IN
            // (draft, running, suspend); a request carrying status_ is left untouched.
            if (!params.containsKey("STATUS_") && !params.containsKey("status_")) {
                queryFilter.addFilterWithRealValue("STATUS_", new String[] { ProcInstStatus.STATUS_DRAFT.getKey(), ProcInstStatus.STATUS_RUNNING.getKey(), ProcInstStatus.STATUS_SUSPEND.getKey() },
                        new String[] { ProcInstStatus.STATUS_DRAFT.getKey(), ProcInstStatus.STATUS_RUNNING.getKey(), ProcInstStatus.STATUS_SUSPEND.getKey() }, QueryOP.IN);
            }

            User curUser = ContextUtil.getCurrentUser();
            // 查询
            bpmInstRepository.setForUpdate();
            // The current user's id and super-user flag are passed to the repository along with
            // the filter, so the rows returned depend on who is calling.
            List<BpmInstPo> bpmInstList = bpmInstRepository.query(queryFilter, curUser.getUserId(), curUser.isSuper());
            bpmInstRepository.removeForUpdate();
            // build
            BpmInstBuilder.build(bpmInstList);

            // 获取分页对象数据
            APIPageList<BpmInstPo> apiPageList = this.getAPIPageList(bpmInstList);
            // 设置返回对象
            result.setData(apiPageList);
        } catch (final Exception e) {
            // Any failure, including a missing current user, ends up as an ERROR_BPMN state
            // carrying the exception. The data stays unset in that case.
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "【流程实例】明细页面", notes = "根据id查询对象信息")
    public APIResult<BpmInstPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {
        // Looks up the active instance first and, when none is found, the history record with the
        // same id. As a result, finished instances can be fetched through the same endpoint.
        APIResult<BpmInstPo> result = new APIResult<BpmInstPo>();
        try {
            // 获取对象数据
            BpmInstPo bpmInst = bpmInstRepository.get(id);
            if (BeanUtils.isEmpty(bpmInst)) {
                // Reached only when the active lookup returns an empty bean. Whatever the history
                // lookup returns becomes the data, even if that is empty too.
                bpmInst = bpmInstRepository.getHistoryById(id);
            }
            // 设置返回对象
            result.setData(bpmInst);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "保存信息", notes = "保存【流程实例】信息", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    public APIResult<Void> save(@ApiParam(name = "bpmInstPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmInstPo bpmInstPo) {
        // Hands the posted entity to the domain object for saving. On success only a localized
        // message is set and no data is returned.
        APIResult<Void> result = new APIResult<Void>();
        try {
            bpmInst.save(bpmInstPo);

            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.save"));
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * 保存草稿
     */
    @ApiOperation(value = "保存草稿", notes = "保存草稿", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    public APIResult<Void> saveDraft(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        // Builds the start command from the request, the HTTP request and the definition, form and
        // BO services. It then stores the instance as a draft rather than starting it.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsProcInstCmd cmd = BpmInstUtil.getStartCmd(bpmDefineService, bpmInstRepository, bpmDefineReader, bpmFormService, boDefService, boInstanceService, getRequest(), request);
            
            IBpmProcInst procInst = bpmProcInstService.saveDraft(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.saveDraft"));
            // The instance id and business key are returned so the client can reopen or later
            // submit the same draft.
            result.addVariable("proInstId", procInst.getId());
            result.addVariable("bizKey", procInst.getBizKey());
        } catch(final ActivitiException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), ex);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "保存草稿", notes = "保存草稿", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    public APIResult<Void> saveDraftAsync(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        // Same command building as saveDraft, but the save is done by the async service call. For
        // that reason the result carries only a message and no instance id or business key.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsProcInstCmd cmd = BpmInstUtil.getStartCmd(bpmDefineService, bpmInstRepository, bpmDefineReader, bpmFormService, boDefService, boInstanceService, getRequest(), request);
            // The request attributes and MDC are copied into the command here, on the request
            // thread, so the async save still sees the request context and keeps log correlation.
            cmd.setServletRequestAttributes((ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
            cmd.setMDC(LogUtil.getMDC());
            
            bpmProcInstService.saveDraftAsync(ContextUtil.getContextVo(), cmd, false);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.saveDraft"));
        } catch(final ActivitiException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), ex);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "批量删除", notes = "批量删除【流程实例】记录", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    public APIResult<Void> remove(@ApiParam(name = "ids", value = "实例ID数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
        // Deletes the given instances, unless some of them are not deletable for the current user
        // and that user is not a super user.
        APIResult<Void> result = new APIResult<Void>();
        try {
            QueryFilter queryFilter = getQueryFilter();
            User curUser = ContextUtil.getCurrentUser();
            // The repository returns a map whose message entry is blank when every id may be
            // deleted. The canDeleteIds entry lists the subset that may be deleted.
            Map<String, Object> canotDeleteMap = bpmInstRepository.cannotDelete2(queryFilter, curUser.getUserId(), ids);
            String message = (String) canotDeleteMap.get("message");
            // Super users bypass the check and every id is removed. For anyone else, a single
            // blocked id stops the whole batch.
            if (curUser.isSuper() || StringUtil.isBlank(message)) {
                bpmInst.removeByIds(ids);
                result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.remove.success"));
            } else {
                // 存在不可删除的实例
                result.setState(StateEnum.WARN.getCode());
                result.addVariable("canDeleteIds", canotDeleteMap.get("canDeleteIds"));
                result.setCause(message);
            }
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * 流程启动页面
     */
    @ApiOperation(value = "流程启动页面", notes = "流程启动页面")
    public APIResult<Map<String, Object>> toStart(@ApiParam(name = "defId", value = "defId", required = false) @RequestParam(name = "defId", required = false) String defId,
        @ApiParam(name = "defKey", value = "defKey", required = true) @RequestParam(name = "defKey", required = true) String defKey,
        @ApiParam(name = "proInstId", value = "proInstId", required = false) @RequestParam(name = "proInstId", required = false) String proInstId) {
        // Returns what the start page needs: the resolved definition id, the first start node id,
        // and whether the first node's assignee is chosen by the user.
        APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
        try {
            // A blank defId is resolved from defKey through the current definition for that key.
            // An unknown key throws ERROR_BPMN_NOT_EXISTED_KEY, with the key formatted into the
            // text.
            if (StringUtil.isBlank(defId) && StringUtil.isNotBlank(defKey)) {
                IBpmDefine bpmDefine = bpmDefineService.getBpmDefinitionByDefKey(defKey);
                if (BeanUtils.isNotEmpty(bpmDefine)) {
                    defId = bpmDefine.getDefId();
                } else {
                    throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), defKey), defKey);
                }
            }
            //获取流程定义信息
            IBpmProcDefine<IBpmProcExtendDefine> procDef = bpmDefineReader.getBpmProcDefine(defId);

            //判断是否第一个节点任务为空，默认从第一个节点处理人为空
            BpmDefineAttributes attributes = procDef.getBpmProcExtendDefine().getExtendAttributes();
            Map<String, Object> data = new HashMap<String, Object>();
            
            // Defaults to true when the definition has no extend attributes. getFormData uses
            // false as its default for the same flag.
            boolean firstNodeUserAssign = true;
            if (BeanUtils.isNotEmpty(attributes)) {
            	firstNodeUserAssign = attributes.isFirstNodeUserAssign();
            }
            List<IBpmNodeDefine> nodeDefs = bpmDefineReader.findStartNode(defId);
            data.put("firstNodeUserAssign", firstNodeUserAssign);
            //默认取第一个节点
            data.put("nodeId", BeanUtils.isNotEmpty(nodeDefs)?nodeDefs.get(0).getNodeId():"");
            data.put("defId", defId);
            result.setData(data);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * 启动流程实例
     */
    @ApiOperation(value = "启动流程实例", notes = "启动流程实例", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    public APIResult<Void> start(@ApiParam(name = "request", value = "传入请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        // Starts the instance synchronously from the command built out of the request. On success
        // it returns three ids: the instance id, the engine instance id and the business key.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsProcInstCmd cmd = BpmInstUtil.getStartCmd(bpmDefineService, bpmInstRepository, bpmDefineReader, bpmFormService, boDefService, boInstanceService, getRequest(), request);
            IBpmProcInst inst = bpmProcInstService.startProcInst(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.start"));
            result.addVariable("proInstId", inst.getId());
            result.addVariable("bpmInstId", inst.getBpmnInstId());
            result.addVariable("bizKey", inst.getBizKey());
        } catch (final ActivitiException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), ex);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }
    
    /**
     * 异步启动流程实例
     */
    @ApiOperation(value = "异步启动流程实例", notes = "异步启动流程实例",hidden = true, extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    public APIResult<Void> startAsync(@ApiParam(name = "request", value = "传入请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        // Asynchronous form of start. Request attributes and MDC are attached to the command
        // before it leaves the request thread, and the result holds only a message because the
        // instance does not exist yet when the method returns.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsProcInstCmd cmd = BpmInstUtil.getStartCmd(bpmDefineService, bpmInstRepository, bpmDefineReader, bpmFormService, boDefService, boInstanceService, getRequest(), request);
            cmd.setServletRequestAttributes((ServletRequestAttributes)RequestContextHolder.getRequestAttributes());
            cmd.setMDC(LogUtil.getMDC());            
            bpmProcInstService.startProcInstAsync(ContextUtil.getContextVo(), cmd, false);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startAsync"));
        } catch (final ActivitiException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), ex);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * 发起流程时获取表单和bo
     */
    @ApiOperation(value = "发起流程时获取表单和bo", notes = "发起流程时获取表单和bo")
    @Override
    public APIResult<Map<String, Object>> getFormData(@ApiParam(name = "defId", value = "defId", required = true) @RequestParam(name = "defId", required = true) String defId,
        @ApiParam(name = "proInstId", value = "proInstId", required = false) @RequestParam(name = "proInstId", required = false) String proInstId,
        @ApiParam(name = "copy",value="是否复制新增", required = false) @RequestParam(name="copy",required = false,defaultValue="false") boolean copy) {
        // Assembles the start form: buttons, form model, BO data, permissions and start
        // attributes. The whole map is set as data at the end, even when an exception was caught
        // on the way.
        APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        if (logger.isDebugEnabled()) {
            logger.debug("defId:{}====proInstId:{}", defId, proInstId);
        }
        DataObjectModel dataObject = null;
        IFormModel formModel = null;
        String permissions = "";
        // True only when no instance id is given, i.e. a fresh start. Passing the id of an
        // existing draft makes it false.
        boolean isStart = !StringUtil.isNotBlank(proInstId);
        try {
            IBpmNodeDefine startNode = bpmDefineReader.getStartEvent(defId);
            // Buttons come from the start event of the definition. When a draft is being reopened,
            // the button list is adjusted by handDarfButton.
            List<Button> buttons = BpmButtonUtil.getButtons(startNode);
            if (StringUtil.isNotBlank(proInstId)) {
                BpmButtonUtil.handDarfButton(buttons);
            }
            // 表单需要的数据
            formModel = bpmFormService.getByDefId(defId, proInstId);
            if (BeanUtils.isNotEmpty(formModel)) {
                // Only inner forms get BO data, permissions and field cache data. Other form types
                // skip all three.
                if (FormCategory.INNER.equals(formModel.getType())) {
                    List<IBpmNodeDefine> firstNode = bpmDefineReader.findStartNode(defId);// 获取第一个节点
                    IBpmNodeDefine firstNodeDefine = BeanUtils.isNotEmpty(firstNode) ? firstNode.get(0) : null;
                    // Loads the draft's BO data when proInstId is set; otherwise it loads data for
                    // a new start, as decided by BpmInstUtil.
                    dataObject = BpmInstUtil.getDataObject(bpmBoService, bpmInstRepository, proInstId, defId);
                    // 流程表单处理权限
                    if (permissionEnabled) {
	                    Map<String,String> rightsMap = new HashMap<String,String>();
	                    // The rights lookup is keyed by the process definition key and node id of
	                    // the first start node. Both values are null when the definition has no
	                    // start node.
	                    rightsMap.put("flowKey", BeanUtils.isNotEmpty(firstNodeDefine) ? firstNodeDefine.getBpmProcDefine().getProcDefineKey() : null);
	                    rightsMap.put("nodeId",  BeanUtils.isNotEmpty(firstNodeDefine) ? firstNodeDefine.getNodeId() : null);
	                    APIResult<String> permissionsResult = formRightsMgrService
	                        .getPermission2(new FormPermissionVo(formModel.getFormSource(), ContextUtil.getCurrentUserId(), formModel.getKey(), rightsMap));
	                    // A failed rights call copies its state and cause and returns at once.
	                    // This skips result.setData, so the client receives no form map.
	                    if (!permissionsResult.isSuccess()) {
	                        result.setState(permissionsResult.getState());
	                        result.setCause(permissionsResult.getCause());
	                        return result;
	                    }
	                    permissions = permissionsResult.getData();
                    }
                    
                    // Merges cached field data for the form into the result variables. Runs
                    // whether or not permissions are enabled.
                    setFormFieldCacheData(result, formModel);
                } else if (FormCategory.NONE.equals(formModel.getType())) {
                    map.put("formModelType", formModel.getType().value());
                    formModel = null;
                }
            }
            
            // Runs for every form type. dataObject is still null here unless an inner form loaded
            // it, and copy tells the helper whether this is a copy-and-add start.
            BpmInstUtil.dealCopyFormData(boDefService, dataObject, copy);
            map.put("isStart", isStart);
            map.put("buttons", buttons);
            map.put("formModel", formModel);
            // boData is null whenever no data object was loaded, for example with an outer form or
            // a NONE form.
            map.put("boData", BeanUtils.isNotEmpty(dataObject) ? dataObject.getData() : null);
            map.put("permissions", permissions);
            
            //获取流程定义信息
            IBpmProcDefine<IBpmProcExtendDefine> procDef = bpmDefineReader.getBpmProcDefine(defId);
            //判断是否第一个节点任务为空，默认从第一个节点处理人为空
            BpmDefineAttributes extAttributes = procDef.getBpmProcExtendDefine().getExtendAttributes();
            // Defaults to false when extend attributes are absent, unlike toStart, which defaults
            // the same flag to true.
            boolean firstNodeUserAssign = false;
            if (BeanUtils.isNotEmpty(extAttributes)) {
            	firstNodeUserAssign = extAttributes.isFirstNodeUserAssign();
            }
            List<IBpmNodeDefine> nodeDefs = bpmDefineReader.findStartNode(defId);
            Map<String,Object> attributes = Maps.newHashMap();
            attributes.put("firstNodeUserAssign", firstNodeUserAssign);
            //默认取第一个节点
            attributes.put("nodeId", BeanUtils.isNotEmpty(nodeDefs)?nodeDefs.get(0).getNodeId():"");
            map.put("attributes", attributes);

        } catch (final Exception e) {
            // The map built so far is still returned on the next line. The client may therefore
            // get partial form data together with an error state.
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        result.setData(map);
        return result;
    }

    /**
     * 获取流程实例的表单信息
     */
    @ApiOperation(value = "流程实例", notes = "流程实例")
    public APIResult<Map<String, Object>> instFormInfo(@ApiParam(name = "instId", value = "instId", required = true) @RequestParam(name = "instId", required = true) String instId) {
        // Loads the form of an existing instance for the current user, fills it with instance
        // data, and adds field cache data. The service supplies the whole response map.
        APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        if (logger.isDebugEnabled()) {
            logger.debug("id:{}====", instId);
        }
        try {
            String userId = ContextUtil.getCurrentUserId();
            // Replaces the empty map with the service's map. The code below expects that map to
            // hold the formModel and attributes entries.
            map = bpmFormService.instFormInfoByInstId(instId, userId);
            IFormModel formModel = (IFormModel) map.get("formModel");
            if (BeanUtils.isNotEmpty(formModel)) {
                // The form data object inside the model is filled in place for this instance and
                // user. The null first argument means no task id is given.
                bpmFormService.getFormInstData(null, instId, userId, formModel.getFormData(), (Map<String, Object>) map.get("attributes"));
                setFormFieldCacheData(result, formModel);
            }

        } catch (final Exception e) {
            // On failure the map is still set as data: it is empty if the service call failed, or
            // complete if a later step failed.
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        result.setData(map);
        return result;
    }
    
    /**
     * 设置表单字段缓存数据
     */
    private void setFormFieldCacheData(APIResult<Map<String,Object>> result, IFormModel formModel) {
        if(BeanUtils.isNotEmpty(formModel.getId())) {
            // 处理返回表单字段缓存数据
            APIResult<Map<String,Object>> resultData = formFieldCacheService.loadByFormId(formModel.getId());
            Map<String,Object> cacheData = resultData.getData();
            cacheData.putAll(result.getVariables());
            result.setVariables(cacheData);
        }
    }
    
    /**
     * 流程审批历史
     */
    @ApiOperation(value = "流程审批历史", notes = "流程审批历史")
    public APIResult<List<IBpmTaskApproval>> flowHistory(@ApiParam(name = "flowHistoryVo", value = "flowHistoryVo", required = true) @RequestBody(required = true) FlowHistoryVo flowHistoryVo) {
        // Returns the approval history of one instance for the current user, with auditor details
        // filled in and sorted by time.
        APIResult<List<IBpmTaskApproval>> result = new APIResult<List<IBpmTaskApproval>>();

        try {
            String instId = flowHistoryVo.getInstId();
            String taskId = flowHistoryVo.getTaskId();
            String defKey = flowHistoryVo.getDefKey();
            String bizKey = flowHistoryVo.getBizKey();
            // A task id is used only when no instance id was sent. A task id that matches no task
            // throws ERROR_BPMN_INST_APPROVED.
            if (StringUtil.isBlank(instId) && StringUtil.isNotBlank(taskId)) {
                IBpmTask task = bpmTaskService.getByTaskId(taskId);
                if (BeanUtils.isEmpty(task)) {
                    throw new BaseException(StateEnum.ERROR_BPMN_INST_APPROVED.getCode(), StateEnum.ERROR_BPMN_INST_APPROVED.getText());
                }

                instId = task.getProcInstId();
            }
            // A business key takes priority over both of the above whenever an instance is found
            // for defKey and bizKey. If none is found, the earlier instId stays in effect.
            if (StringUtil.isNotBlank(bizKey)) {
                IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
                if (BeanUtils.isNotEmpty(po)) {
                    instId = po.getId();
                }
            }
            // With no instance id, ignoreInstIdNull decides between a WARN result with a localized
            // message and an ERROR_BPMN_INST_ID exception.
            if (StringUtil.isBlank(instId)) {
                if (flowHistoryVo.isIgnoreInstIdNull()) {
                    setExceptionResult(result, StateEnum.WARN.getCode(), I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.flowHistory"), null);
                    return result;
                } else {
                    throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText());
                }
            }

            List<IBpmTaskApproval> taksApproves = bpmApprovalService.findApprovalHisIgnoreFirstSkip(instId, ContextUtil.getCurrentUserId());
            List<IBpmTaskApproval> bpmTaskOpinions = bpmApprovalService.setAuditorInfo(taksApproves, true);
            // The sort is called with false here, while flowHistorySign calls it with true, so the
            // two histories come back in different orders.
            result.setData(BpmApprovalUtil.sortByTime(bpmTaskOpinions, false));
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * 流程会签节点审批历史
     */
    @ApiOperation(value = "流程审批历史", notes = "流程审批历史-会签任务")
    public APIResult<List<IBpmTaskApproval>> flowHistorySign(@ApiParam(name = "batch", value = "batch", required = true) @RequestParam(name = "batch", required = true) String batch) {
        // History of a countersign node, selected by its batch value. Auditor info is added with
        // the flag false, and the list is sorted with the flag true.
        APIResult<List<IBpmTaskApproval>> result = new APIResult<List<IBpmTaskApproval>>();

        try {
            List<IBpmTaskApproval> bpmTaskApprovals = bpmApprovalService.findSignApprovalHis(batch);
            List<IBpmTaskApproval> bpmTaskOpinions = bpmApprovalService.setAuditorInfo(bpmTaskApprovals, false);
            result.setData(BpmApprovalUtil.sortByTime(bpmTaskOpinions, true));
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * 外部子流程任务审批历史
     */
    @ApiOperation(value = "流程审批历史", notes = "流程审批历史-外部子流程")
    public APIResult<List<List<IBpmTaskApproval>>> flowHistoryCallSub(@ApiParam(name = "instId", value = "instId", required = true) @RequestParam(name = "instId", required = true) String procInstanceId,
                                @ApiParam(name = "nodeId", value = "nodeId", required = true) @RequestParam(name = "nodeId", required = true) String nodeId) {
        // Approval history of an external sub-process started from the given node of the given
        // instance. It is returned as nested lists exactly as the service groups them.
        APIResult<List<List<IBpmTaskApproval>>> result = new APIResult<List<List<IBpmTaskApproval>>>();

        try {
            List<List<IBpmTaskApproval>> bpmTaskOpinions = bpmApprovalService.findCallSubApprovalHis(procInstanceId, nodeId);
            result.setData(bpmTaskOpinions);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * 流程图
     */
    @ApiOperation(value = "流程图", notes = "流程图")
    public APIResult<Map<String, Object>> flowImage(@ApiParam(name = "id", value = "id", required = false) @RequestParam(name = "id", required = false) String id,
                                                    @ApiParam(name = "defKey", value = "defKey", required = false) @RequestParam(name = "defKey", required = false) String defKey,
                                                    @ApiParam(name = "bizKey", value = "bizKey", required = false) @RequestParam(name = "bizKey", required = false) String bizKey) {
        // Returns the diagram data for an instance. A defKey and bizKey pair that resolves to an
        // instance overrides the id parameter; otherwise the passed id is used as given.
        APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
        try {
            if (StringUtil.isNotBlank(defKey) && StringUtil.isNotBlank(bizKey)) {
                IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
                if (BeanUtils.isNotEmpty(po)) {
                    id = po.getId();
                }
            }
            // The helper receives both the active and the history repositories, so the same call
            // serves running and finished instances.
            Map<String, Object> flowImageMap = BpmInstUtil.getFlowImage(bpmInstRepository, bpmInstHisRepository, diagramService, id);
            result.setData(flowImageMap);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "流程图", notes = "流程图")
    public APIResult<Map<String, Object>> flowImageXml(@ApiParam(name = "instId", value = "流程实例Id", required = false) @RequestParam(name = "instId", required = false) String instId,
                                                       @ApiParam(name = "defId", value = "流程定义Id", required = false) @RequestParam(name = "defId", required = false) String defId,
                                                       @ApiParam(name = "defKey", value = "流程定义key", required = false) @RequestParam(name = "defKey", required = false) String defKey,
                                                       @ApiParam(name = "bizKey", value = "业务key", required = false) @RequestParam(name = "bizKey", required = false) String bizKey,
                                                       @ApiParam(name = "taskId", value = "任务Id", required = false) @RequestParam(name = "taskId", required = false) String taskId,
                                                       @ApiParam(name = "ignoreInstIdNull", value = "是否忽略实例ID为空", required = false) @RequestParam(name = "ignoreInstIdNull", required = false, defaultValue = "false") boolean ignoreInstIdNull) {
        // Returns the definition XML together with per-node styles and the status colour legend.
        // The instance is found from bizKey, then taskId, then instId.
        APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
        try {
            Map<String, FlowImageStyle> styleMap = new HashMap<>();
            List<BpmProcessStatusColor> statusColorList = new ArrayList<>();
            // An explicit defId skips instance resolution completely. In that case styleMap and
            // statusColorList stay empty and the XML is returned unstyled.
            if (StringUtil.isBlank(defId)) {
                // bizKey wins over taskId. A taskId is only consulted when bizKey is blank, and a
                // lookup that finds nothing leaves the incoming instId in place.
                if (StringUtil.isNotBlank(bizKey)) {
                    IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
                    if (BeanUtils.isNotEmpty(po)) {
                        instId = po.getId();
                    }
                } else if (BeanUtils.isNotEmpty(taskId)) {
                    IBpmTask task = bpmTaskService.getByTaskId(taskId);
                    if (BeanUtils.isNotEmpty(task)) {
                        instId = task.getProcInstId();
                    }
                }
                // Same rule as flowHistory: return a WARN result when the caller allows a missing
                // instance, otherwise throw ERROR_BPMN_INST_ID.
                if (StringUtil.isBlank(instId)) {
                    if (ignoreInstIdNull) {
                        setExceptionResult(result, StateEnum.WARN.getCode(), "没有与流程关联！", null);
                        return result;
                    } else {
                        throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText());
                    }
                }
                BpmInstPo bpmInstPo = bpmInstRepository.get(instId);
                BpmInstHisPo bpmInstHisPo = null;
                styleMap = flowStatusService.getProcInstStatus(instId);
                statusColorList = FlowStatusColorUtil.getProcessStatusColorList();
                if (BeanUtils.isEmpty(bpmInstPo)) {
                    bpmInstHisPo = bpmInstHisRepository.get(instId);
                }
                // The definition id is taken from the active instance when it exists, otherwise
                // from the history record of the same id.
                defId = BeanUtils.isNotEmpty(bpmInstPo) ? bpmInstPo.getProcDefId() : bpmInstHisPo.getProcDefId();
            }
            BpmDefineXmlPo po = bpmDefineXmlRepository.get(defId);
            // An empty string is sent when no XML is stored for the definition. Otherwise the
            // stored XML gets xns=" rewritten to xmlns=", and the newline (&#10;) and
            // carriage-return (&#13;) character references are removed.
            result.setData(builder().add("xml", BeanUtils.isNotEmpty(po) ? po.getDefXml().replace("xns=\"", "xmlns=\"").replaceAll("&#10;", "").replaceAll("&#13;", "") : "").add("styleMap", styleMap).add("statusColorList", statusColorList).build());
            // 添加操作流水
            BpmOperUtil.saveInstLog(BpmOperTypeEnum.FLOW_IMAGE, ContextUtil.getCurrentUserId(), "", instId);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * 得到出口
     */
    @ApiOperation(value = "流程启动-选择路径、执行人", notes = "流程启动-选择路径、执行人")
    public APIResult<Void> startOutgoing(@ApiParam(name = "preStartVo", value = "请求数据", required = true) @RequestBody(required = true) PreStartVo preStartVo) {
        // Works out the nodes a new instance would go to first, whether the user may choose the
        // path, and the candidate users for each node. Nothing is started.
        APIResult<Void> result = new APIResult<Void>();
        try {
            // The business data is required only when the caller asks for validation.
            if (preStartVo.isValidateData() && StringUtil.isBlank(preStartVo.getData())) {
                throw new NotRequiredI18nException(StateEnum.ERROR_BPMN.getCode(), I18nUtil.getMessage("com.lc.ibps.bpmn.provider.public.data"));
            }
            String defId = preStartVo.getDefId();
            // Without a defId, the process to start is found from trigger-flow rows configured on
            // the node of the given task, matched against the action the user took.
            if (StringUtil.isBlank(defId)) {
                String actionName = preStartVo.getActionName();
                String actionAlias = preStartVo.getActionAlias();
                String taskId = preStartVo.getTaskId();
                // 根据 taskid 查询 定义id 和节点id
                BpmTaskPo task = bpmTaskRepository.get(taskId);
                String srcDefId = task.getProcDefId();
                String nodeId = task.getNodeId();
                // 查询触发流程的动作和定义key。
                List<BpmTrigerFlowPo> trigerFlows = bpmTrigerFlowRepository.findByDefIdAndNodeId(srcDefId, nodeId);

                if (BeanUtils.isEmpty(trigerFlows)) {
                    throw new BaseException(StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getCode(), StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getText());
                }
                // 获取定义id
                int idx = 0;
                String defKey = null;
                IBpmDefine define = null;
                // A custom action matches rows by the action alias. Any other action matches rows
                // by the action name. A custom action whose alias matches no row still falls
                // through to the name check.
                for (BpmTrigerFlowPo trigerFlow : trigerFlows) {
                    // 自定义判断别名
                    if (ActionType.CUSTOM.getKey().equals(actionName) && trigerFlow.getAction().equals(actionAlias)) {
                        defKey = trigerFlow.getTrigerFlowKey();
                        define = bpmDefineService.getBpmDefinitionByDefKey(defKey);
                        // Rows whose target key has no definition are logged and skipped, and do
                        // not count as matches.
                        if (BeanUtils.isEmpty(define)) {
                            logger.warn(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startOutgoing.define", defKey));
                            continue;
                        }
                        defId = define.getDefId();
                        idx++;
                        continue;
                    }
                    // 判断action。
                    if (trigerFlow.getAction().equals(actionName)) {
                        defKey = trigerFlow.getTrigerFlowKey();
                        define = bpmDefineService.getBpmDefinitionByDefKey(defKey);
                        if (BeanUtils.isEmpty(define)) {
                            logger.warn(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startOutgoing.define", defKey));
                            continue;
                        }
                        defId = define.getDefId();
                        idx++;
                    }
                }
                // Exactly one matching row with an existing definition is allowed. Example: two
                // rows both configured for the same action name with valid keys give idx 2 and the
                // multiple-trigger error; no valid match gives the not-configured error.
                if (idx == 0) {
                    throw new BaseException(StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getCode(), StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getText());
                }
                if (idx > 1) {
                    throw new BaseException(StateEnum.ERROR_BPMN_INST_NOT_SUPPORT_CONFIGURE_MULTIPLE_TRIGGER_PROCESSES.getCode(), StateEnum.ERROR_BPMN_INST_NOT_SUPPORT_CONFIGURE_MULTIPLE_TRIGGER_PROCESSES.getText());
                }
            }

            List<IBpmNodeDefine> outgoingNodes = new ArrayList<IBpmNodeDefine>();
            IBpmProcDefine<IBpmProcExtendDefine> procDefinition = bpmDefineReader.getBpmProcDefine(defId);
            
            List<IBpmNodeDefine> firstNodes = bpmDefineReader.findStartNode(defId);
            //获取流程定义信息
            BpmDefineAttributes attributes = procDefinition.getBpmProcExtendDefine().getExtendAttributes();
            // Defaults to true when the definition has no extend attributes, so the nodes after
            // the start nodes are offered.
            boolean skipFirstNode = true;
            if (BeanUtils.isNotEmpty(attributes)) {
            	skipFirstNode = attributes.isSkipFirstNode();
            }

            // When the first node is skipped, the start nodes are replaced by their outgoing
            // nodes. Example: start node S with outgoing A and B gives [A, B]; without skipping,
            // the list is [S].
            outgoingNodes.addAll(firstNodes);
            if (skipFirstNode) {
                outgoingNodes.clear();
                for (IBpmNodeDefine node : firstNodes) {
                    outgoingNodes.addAll(node.getOutgoingNodeList());
                }
            }
            Map<String, String> nodeSupportSelectPath = new HashMap<>();
            // The helper may reshape the node list, and it fills nodeSupportSelectPath in place.
            // Both are sent to the client.
            outgoingNodes = BpmInstUtil.handlerSelectOutgoingNodes(outgoingNodes, nodeSupportSelectPath, true);

            result.addVariable("defId", defId);
            result.addVariable("nodeSupportSelectPath", nodeSupportSelectPath);
            result.addVariable("outgoingNodes", outgoingNodes);

            // A fresh id is generated because no instance exists yet. The same id is given to
            // setCmd and calcUsers so that user calculation sees the posted business data.
            String instId = UniqueIdUtil.getId();
            String busData = preStartVo.getData();
            BpmInstUtil.setCmd(bpmDefineReader, boInstanceService, defId, instId, busData);
            // 计算用户。
            BpmInstUtil.calcUsers(bpmIdentityService, bpmIdentityExtractService, ContextUtil.getCurrentUserId(), defId, instId, outgoingNodes, result, "outgoingNodesUsersMap", true, true);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * 根据流程定义key和业务主键获取相关流程实例
     */
    @ApiOperation(value = "根据流程定义key和业务主键获取相关流程实例", notes = "根据流程定义key和业务主键获取相关流程实例")
    public APIResult<IBpmProcInst> getByDefKeyBizKey(@ApiParam(name = "defKey", value = "流程定义key", required = false) @RequestParam(name = "defKey", required = false) String defKey,
                                                     @ApiParam(name = "bizKey", value = "业务主键", required = false) @RequestParam(name = "bizKey", required = false) String bizKey) {
        // Returns the instance matching defKey and bizKey as the repository finds it. Both
        // parameters are optional and are passed through unchanged.
        APIResult<IBpmProcInst> result = new APIResult<IBpmProcInst>();

        try {
            IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
            result.setData(po);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * 根据业务主键获取审批的处理状态或动作
     */
    @ApiOperation(value = "根据业务主键获取审批的处理状态或动作", notes = "根据业务主键获取审批的处理状态或动作")
    public APIResult<String> getActionStatus(@ApiParam(name = "bizKey", value = "业务主键", required = true) @RequestParam(name = "bizKey", required = true) String bizKey) {
        // Returns the action name of the last command recorded for the instance of this business
        // key. When no instance matches, the data is an empty string.
        APIResult<String> result = new APIResult<String>();
        try {
            String actionName = "";
            IBpmProcInst procInst = bpmInstRepository.getInfoByBizKey(bizKey);
            if (BeanUtils.isEmpty(procInst)) {
                result.setData(actionName);
                return result;
            }
            String instId = procInst.getId();
            // The command stored in the BPMN context for the instance is cast to the task-finish
            // type. A command of another type causes a ClassCastException, which is caught and
            // turned into an error result.
            ActionCmd cmd = BpmnContextUtil.getActionCmd(instId);
            IbpsTaskFinishCmd taskCmd = (IbpsTaskFinishCmd) cmd;
            actionName = taskCmd.getActionName();
            result.setData(actionName);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }
    
    /**
     * 业务数据启动流程
     */
    @ApiOperation(value = "业务数据启动流程（列表页）", notes = "业务数据启动流程（列表页）", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    public APIResult<String> startFlowFromList(@ApiParam(name = "ids", value = "业务主键", required = true) @RequestParam(name = "ids", required = true) String[] ids,
                                  @ApiParam(name = "formKey", value = "表单标识", required = true) @RequestParam(name = "formKey", required = true) String formKey,
                                             @ApiParam(name = "defKey", value = "流程定义标识", required = true) @RequestParam(name = "defKey", required = true) String defKey) {
        // Starts one instance per selected row of a form's table data. An empty or absent id array
        // only produces the noSelect message.
        APIResult<String> result = new APIResult<String>();
        try {
            String saveType = "table";
            DataObjectModel dataObject = null;
            IbpsProcInstCmd cmd = null;
            BoDefPo boDefPo = null;
            if(BeanUtils.isNotEmpty(ids)) {
                // The BO definition is found by form key. If that call fails, its state and cause
                // are copied and nothing is started.
                APIResult<BoDefPo> boDefPoResult = boDefService.getByFormKey(formKey);
                if(boDefPoResult.isSuccess()){
                    boDefPo = boDefPoResult.getData();
                }else {
                    result.setState(boDefPoResult.getState());
                    result.setCause(boDefPoResult.getCause());
                    return result;
                }
                String code = boDefPo.getCode();
                Integer version = boDefPo.getVersion();
                List<ProcInstCmd> cmds = new ArrayList<ProcInstCmd>();
                // Each id is loaded from table storage with the BO code and version. The first
                // failed load returns at once, before any instance has been started.
                for (String id : ids) {
                    APIResult<DataObjectModel> boResult = boInstanceService.getDataObject(saveType, id, code, version);
                    if(boResult.isSuccess()) {
                        dataObject = boResult.getData();
                    }else {
                        result.setState(boResult.getState());
                        result.setCause(boResult.getCause());
                        return result;
                    }
                    cmd = BpmInstUtil.getStartCmd(bpmDefineService, bpmInstRepository, bpmDefineReader, bpmFormService, boInstanceService, getRequest(), defKey,"", null, dataObject.getData(), id);
                    // Each command is marked not to save business data, because the data was just
                    // read from storage.
                    BpmCmdVariableUtil.setIsSaveBusinessData(cmd, false);
                    cmds.add(cmd);
                }
                // All commands are started together, and only after every row has loaded
                // successfully.
                bpmProcInstService.startProcInsts(cmds);
                result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
            }else {
                result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
            }
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }
    
    /**
     * 业务数据异步启动流程
     */
    @ApiOperation(value = "业务数据异步启动流程（列表页）", notes = "业务数据异步启动流程（列表页）", hidden = true, extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    public APIResult<String> startFlowFromListAsync(@ApiParam(name = "ids", value = "业务主键", required = true) @RequestParam(name = "ids", required = true) String[] ids,
                                  @ApiParam(name = "formKey", value = "表单标识", required = true) @RequestParam(name = "formKey", required = true) String formKey,
                                             @ApiParam(name = "defKey", value = "流程定义标识", required = true) @RequestParam(name = "defKey", required = true) String defKey) {
        // Async form of startFlowFromList. Only the BO definition is checked here; loading the
        // rows and building the commands are left to the service.
        APIResult<String> result = new APIResult<String>();
        try {
            String saveType = "table";
            BoDefPo boDefPo = null;
            if(BeanUtils.isNotEmpty(ids)) {
                APIResult<BoDefPo> boDefPoResult = boDefService.getByFormKey(formKey);
                if(boDefPoResult.isSuccess()){
                    boDefPo = boDefPoResult.getData();
                }else {
                    result.setState(boDefPoResult.getState());
                    result.setCause(boDefPoResult.getCause());
                    return result;
                }
                bpmProcInstService.startProcInstsAsync(ContextUtil.getContextVo(), getRequest(), boDefPo, ids, saveType, defKey, false);
                result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess"));
            }else {
                result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
            }
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * 业务数据启动流程(编辑页)
     */
    @SuppressWarnings("unused")
    @ApiOperation(value = "业务数据启动流程（编辑页）", notes = "业务数据启动流程（编辑页）", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    public APIResult<String> startFlowFromEdit(@ApiParam(name = "busDataStartVo", value = "业务数据请求数据对象", required = true) @RequestBody(required = true) BusDataStartVo busDataStartVo) {
        // Starts one instance from data posted by an edit page. The started instance's business
        // key is returned as dataId.
        APIResult<String> result = new APIResult<String>();
        String pk = busDataStartVo.getPk();
        String data = busDataStartVo.getData();
        String flowKey = busDataStartVo.getFlowKey();
        IbpsProcInstCmd cmd = null;
        try {
            // The key of the posted record and its JSON data go into the command. The empty string
            // and null fill the helper's remaining start options.
            cmd = BpmInstUtil.getStartCmd(bpmDefineService, bpmInstRepository, bpmDefineReader, bpmFormService, boInstanceService, getRequest(), flowKey, "", null, data, pk);
            IBpmProcInst bpmProcInst = bpmProcInstService.startProcInst(cmd);
            result.addVariable("dataId", bpmProcInst.getBizKey());
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }
    
    /**
     * 业务数据异步启动流程(编辑页)
     */
    @SuppressWarnings("unused")
    @ApiOperation(value = "业务数据异步启动流程（编辑页）", notes = "业务数据异步 启动流程（编辑页）",hidden = true, extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    public APIResult<String> startFlowFromEditAsync(@ApiParam(name = "busDataStartVo", value = "业务数据请求数据对象", required = true) @RequestBody(required = true) BusDataStartVo busDataStartVo) {
        // Async form of startFlowFromEdit. Only the MDC is copied into the command; the request
        // attributes are not, unlike startAsync.
        APIResult<String> result = new APIResult<String>();
        String pk = busDataStartVo.getPk();
        String data = busDataStartVo.getData();
        String flowKey = busDataStartVo.getFlowKey();
        IbpsProcInstCmd cmd = null;
        try {
            cmd = BpmInstUtil.getStartCmd(bpmDefineService, bpmInstRepository, bpmDefineReader, bpmFormService, boInstanceService, getRequest(), flowKey, "", null, data, pk);
            cmd.setMDC(LogUtil.getMDC());
            bpmProcInstService.startProcInstAsync(ContextUtil.getContextVo(), cmd, false);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess"));
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }


    /**
     * 流程审批历史和审批意见
     */
    @ApiOperation(value = "流程审批历史和审批意见", notes = "流程审批历史和审批意见")
    public APIResult<Map<String, Object>> flowHistoryAndOpinion(@ApiParam(name = "flowHistoryVo", value = "flowHistoryVo", required = true) @RequestBody(required = true) FlowHistoryVo flowHistoryVo) {
        // Returns the approval history together with the opinion data for an instance, along with
        // the definition id resolved for that instance.
        APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();

        try {

            String instId = flowHistoryVo.getInstId();
            String taskId = flowHistoryVo.getTaskId();
            String bizKey = flowHistoryVo.getBizKey();
            String defId = null;
            // A task gives both the instance and definition ids. An instance id gives the
            // definition from the active record, falling back to its history record.
            if (StringUtil.isBlank(instId) && StringUtil.isNotBlank(taskId)) {
                IBpmTask task = bpmTaskService.getByTaskId(taskId);
                if (BeanUtils.isEmpty(task)) {
                    throw new BaseException(StateEnum.ERROR_BPMN_INST_APPROVED.getCode(), StateEnum.ERROR_BPMN_INST_APPROVED.getText());
                }

                instId = task.getProcInstId();
                defId = task.getProcDefId();
            } else if (StringUtil.isNotBlank(instId)) {
                BpmInstPo instPo = bpmInstRepository.get(instId);
                if(BeanUtil.isNotEmpty(instPo)){
                	defId = instPo.getProcDefId();
                }else{
                	BpmInstHisPo instHisPo = bpmInstHisRepository.get(instId);
                	defId = instHisPo.getProcDefId();
                }
            }
            if (StringUtil.isNotBlank(bizKey)) {
                // The business key lookup is done with a null definition key. A match overrides
                // both the instance id and the definition id resolved above.
                IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(null, bizKey);
                if (BeanUtils.isNotEmpty(po)) {
                    instId = po.getId();
                    defId = po.getProcDefId();
                }
            }
            if (StringUtil.isBlank(instId)) {
                if (flowHistoryVo.isIgnoreInstIdNull()) {
                    setExceptionResult(result, StateEnum.WARN.getCode(), I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.flowHistory"), null);
                    return result;
                } else {
                    throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText());
                }
            }
            
            // The form service builds the result map from the definition id, the instance id and
            // the current user.
            Map<String, Object> attributes = bpmFormService.getFormOpinionAndHistory(defId, instId, ContextUtil.getCurrentUserId());
            result.setData(attributes);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }
    
    
    /**
	 * 业务数据启动流程(列表页)
	 */
	@ApiOperation(value = "业务数据启动流程（列表页）", notes = "业务数据启动流程（列表页）", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<String> startFlowFromListByRequest(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
	    // Request-based form of startFlowFromList. ids, formKey and defKey are read from the
	    // request, and each missing one throws ERROR_PARTY_PARAMETER_EMPTY naming the parameter.
	    APIResult<String> result = new APIResult<String>();
	    try {
	        String[] ids = RequestUtil.getStringAryByStr(request, "ids");
	        if (BeanUtils.isEmpty(ids)) {
                throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(), String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "ids:数据主键数组"), "ids:数据主键数组");
            }
	        String formKey = RequestUtil.getString(request, "formKey");
	        if (StringUtil.isBlank(formKey)) {
                throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(), String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "formKey:表单标识"), "formKey:表单标识");
            }
	        String defKey = RequestUtil.getString(request, "defKey");
            if (StringUtil.isBlank(defKey)) {
                throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(), String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "defKey:流程标识"), "defKey:流程标识");
            }
	        String saveType = "table";
	        DataObjectModel dataObject = null;
	        IbpsProcInstCmd cmd = null;
	        BoDefPo boDefPo = null;
	        if(BeanUtils.isNotEmpty(ids)) {
	            APIResult<BoDefPo> boDefPoResult = boDefService.getByFormKey(formKey);
	            if(boDefPoResult.isSuccess()){
	                boDefPo = boDefPoResult.getData();
	            }else {
	                result.setState(boDefPoResult.getState());
	                result.setCause(boDefPoResult.getCause());
	                return result;
	            }
	            String code = boDefPo.getCode();
	            Integer version = boDefPo.getVersion();
	            List<ProcInstCmd> cmds = new ArrayList<ProcInstCmd>();
	            for (String id : ids) {
	                APIResult<DataObjectModel> boResult = boInstanceService.getDataObject(saveType, id, code, version);
	                if(boResult.isSuccess()) {
	                    dataObject = boResult.getData();
	                }else {
	                    result.setState(boResult.getState());
	                    result.setCause(boResult.getCause());
	                    return result;
	                }
	                // This getStartCmd overload also receives the whole API request, so options
	                // carried in the request reach each command.
	                cmd = BpmInstUtil.getStartCmd(bpmDefineService, bpmInstRepository, bpmDefineReader, bpmFormService, boInstanceService, getRequest(), request, defKey, dataObject.getData(), id);
	                BpmCmdVariableUtil.setIsSaveBusinessData(cmd, false);
	                cmds.add(cmd);
	            }
	            // As in startFlowFromList, all instances are started only after every row has
	            // loaded.
	            bpmProcInstService.startProcInsts(cmds);
	            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
	        }else {
	            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
	        }
	    } catch (final Exception e) {
	        setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
	    }
	    return result;
	}
	
	/**
     * 业务数据异步启动流程
     */
    @ApiOperation(value = "业务数据异步启动流程（列表页）", notes = "业务数据异步启动流程（列表页）", hidden = true, extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    public APIResult<String> startFlowFromListByRequestAsync(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        // Validates the three request parameters and then hands off to startFlowFromListAsync.
        // That method's result is returned directly.
        APIResult<String> result = new APIResult<String>();
        try {
            String[] ids = RequestUtil.getStringAryByStr(request, "ids");
            if (BeanUtils.isEmpty(ids)) {
                throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(), String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "ids:数据主键数组"), "ids:数据主键数组");
            }
            String formKey = RequestUtil.getString(request, "formKey");
            if (StringUtil.isBlank(formKey)) {
                throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(), String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "formKey:表单标识"), "formKey:表单标识");
            }
            String defKey = RequestUtil.getString(request, "defKey");
            if (StringUtil.isBlank(defKey)) {
                throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(), String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "defKey:流程标识"), "defKey:流程标识");
            }
            return startFlowFromListAsync(ids, formKey, defKey);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }
	
	/**
	 * 业务数据启动流程(编辑页)
	 */
	@SuppressWarnings("unused")
	@ApiOperation(value = "业务数据启动流程（编辑页）", notes = "业务数据启动流程（编辑页）", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	public APIResult<String> startFlowFromEditByRequest(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
	    // The start payload arrives as a JSON string under busDataStartVo and is parsed with
	    // Jackson. The blank check and the parsing run before the try block, so their exceptions
	    // reach the caller instead of becoming an error result.
	    APIResult<String> result = new APIResult<String>();
	    String busDataStart = RequestUtil.getString(request, "busDataStartVo");
        if (StringUtil.isBlank(busDataStart)) {
            throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(), String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "busDataStartVo:数据启动对象"), "busDataStartVo:数据启动对象");
        }
        BusDataStartVo busDataStartVo = JacksonUtil.getDTO(busDataStart, BusDataStartVo.class);
	    String pk = busDataStartVo.getPk();
	    String data = busDataStartVo.getData();
	    String flowKey = busDataStartVo.getFlowKey();
	    IbpsProcInstCmd cmd = null;
	    try {
	        // Same as startFlowFromEdit, except that the API request is passed along to command
	        // building.
	        cmd = BpmInstUtil.getStartCmd(bpmDefineService, bpmInstRepository, bpmDefineReader, bpmFormService, boInstanceService, getRequest(), request, flowKey, data, pk);
	        IBpmProcInst bpmProcInst = bpmProcInstService.startProcInst(cmd);
	        result.addVariable("dataId", bpmProcInst.getBizKey());
	        result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
	    } catch (final Exception e) {
	        setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
	    }
	    return result;
	}
	
	/**
     * 业务数据异步启动流程(编辑页)
     */
    @SuppressWarnings("unused")
    @ApiOperation(value = "业务数据异步启动流程（编辑页）", notes = "业务数据异步 启动流程（编辑页）",hidden = true, extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    public APIResult<String> startFlowFromEditByRequestAsync(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        // Async form of startFlowFromEditByRequest, with the same parsing outside the try block.
        // Only the MDC is attached before the async start.
        APIResult<String> result = new APIResult<String>();
        String busDataStart = RequestUtil.getString(request, "busDataStartVo");
        if (StringUtil.isBlank(busDataStart)) {
            throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(), String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "busDataStartVo:数据启动对象"), "busDataStartVo:数据启动对象");
        }
        BusDataStartVo busDataStartVo = JacksonUtil.getDTO(busDataStart, BusDataStartVo.class);
        try {
            IbpsProcInstCmd cmd = BpmInstUtil.getStartCmd(bpmDefineService, bpmInstRepository, bpmDefineReader, bpmFormService, boInstanceService, getRequest(), request, busDataStartVo.getFlowKey(), busDataStartVo.getData(), busDataStartVo.getPk());
            cmd.setMDC(LogUtil.getMDC());
            bpmProcInstService.startProcInstAsync(ContextUtil.getContextVo(), cmd, false);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess"));
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

	/**
	 * 子表控件提交启动流程
	 */
	@ApiOperation(value = "通过子表控件主键ids批量启动流程", notes = "通过子表控件主键ids批量启动流程", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<String> startSubDefDataList(@ApiParam(name = "busDataStartVo", value = "业务数据请求数据对象", required = true) @RequestBody(required = true) List<SubDefDataStartVo> voList) {
		// Starts one instance per posted sub-table entry. Each entry carries its own definition
		// key, node users, BO data and key, so a single call can start different flows.
		APIResult<String> result = new APIResult<String>();
		try {
			IbpsProcInstCmd cmd = null;
			if (BeanUtils.isNotEmpty(voList)) {
				List<ProcInstCmd> cmds = new ArrayList<ProcInstCmd>();
				for (SubDefDataStartVo startVo : voList) {
					String pk = startVo.getPk();
					cmd = BpmInstUtil.getStartCmd(bpmDefineService, bpmInstRepository, bpmDefineReader, bpmFormService, boInstanceService, getRequest(), startVo.getDefKey(), "", startVo.getNodeUsers(), startVo.getBoData(), pk);
					cmd.setMDC(LogUtil.getMDC());
					cmds.add(cmd);
				}
				// All commands go to the executor together. For each returned instance, the ids
				// and business key are reported back as a data variable.
				List<IBpmProcInst> instList = bpmProcInstService.startProcInstsExector(cmds, true);
				List<BpmInstStartReturnVo> data = new ArrayList<>();
				if (BeanUtils.isNotEmpty(instList)) {
					for (IBpmProcInst inst : instList) {
						data.add(new BpmInstStartReturnVo(inst.getId(), inst.getBpmnInstId(), inst.getBizKey()));
					}
				}
				result.addVariable("data", data);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
			} else {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
			}
		} catch (final Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
    
    /**
     * 是否启动过流程
     */
	@ApiOperation(value = "是否启动过流程", notes = "是否启动过流程")
    @Signature
    public APIResult<Boolean> isStart(@ApiParam(name = "id", value = "业务主键", required = true) @RequestParam(name = "id", required = true) String id,
                                      @ApiParam(name = "defKey", value = "流程定义标识", required = true) @RequestParam(name = "defKey", required = true) String defKey) {
        // The boolean reaches the caller only through the helper's outcome: if isStarted throws,
        // the result carries the error state; otherwise the data is false.
        APIResult<Boolean> result = new APIResult<Boolean>();
        try {
            BpmInstUtil.isStarted(bpmInstRepository, id, defKey);
            
            result.setData(false);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }


    @ApiOperation(value = "流程执行路径", notes = "流程执行路径")
    public APIResult<List<FlowPathSimulationResultVo>> flowPathSimulation(@ApiParam(name = "flowPathSimulationVo", value = "flowPathSimulationVo", required = true) @RequestBody(required = true) FlowPathSimulationVo flowPathSimulationVo) {
        // Hands the simulation request to the domain object and returns the list of simulated path
        // results it builds.
        APIResult<List<FlowPathSimulationResultVo>> result = new APIResult<List<FlowPathSimulationResultVo>>();
        try {
            List<FlowPathSimulationResultVo> data = bpmInst.flowPaths(flowPathSimulationVo);
            result.setData(data);
        } catch (final Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }
}
